package com.norrivex.variables;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;

/**
 * A function that can be called from a formula.
 */
public interface HSFunction {

  /**
   * Validates the argument types.
   * Returns the result variable type (possibly unknown).
   */
  public int validate(int[] argTypes, int pos, Object param) throws CompileException;

  /**
   * Executes the function.
   * Returns the result variable or throws a run-time exception.
   */
  public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException;

}
