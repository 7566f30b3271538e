/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

/**
 * Resolves the names of a formula: a variable when argTypes/args are empty, else a function call.
 */
public interface IFormulaManager {

    /** Returns the type code of the variable or of the call's result. */
    public int compileVariable(String name, int[] argTypes, int pos, Object param) throws CompileException;

    /** Returns the value of the variable, or of the call with its already evaluated arguments. */
    public Variant getVariableValue(String name, Variant[] args, int pos, Object param) throws RunTimeException;
}
