package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantNumber;

/**
 * Implementation of an integer variable.
 */
public class IntegerVariable extends Variable {

  /**
   * Null means unset. getValue() reports it as "", evaluate() as false and getHakansoftValue() as
   * 0.0.
   */
  private Integer var = null;

  /**
   * Construct an IntegerVariable
   */
  public IntegerVariable(VariableContext context, String newName, Configuration cfg, Log log) {
    super(context, newName, cfg, log);
  }
  
  /**
   * Construct an IntegerVariable with an extra numeric setting that is
   * passed on to the base class.
   */
  public IntegerVariable(VariableContext context,
                         String newName,
                         int num,
                         Configuration cfg,
                         Log log)
  {
    super(context, newName, num, cfg, log);
  }
  
  /**
   * Returns the value of the variable.
   * It is always returned as a string. An unset value is indicated
   * by returning an empty string.
   */
  public String getValue() {
    if(var == null)
      return "";
    else
      return var.toString();
  }

  /**
   * Sets the Value of a variiable.
   * The internal type representation will depend on class.
   * This method should only be called with a valid value for that type.
   */
  public void setValue(String newVal, boolean reEval) throws Exception {

    // Both null and "" clear the value. Dependants are still re-evaluated when reEval is true.
    if((newVal == null) || (newVal != null && newVal.equals(""))) {
      var = (Integer) null;
      if(reEval)
          reEvaluateDependencies(this);
      return;
    }
  
    // NOTE: parse as a double first so that decimals are accepted and dropped
    Double dbl = new Double(newVal);
    // Parsing as Double accepts decimals and exponents. intValue truncates toward zero and
    // saturates at the int range, so "-3.9" gives -3 and "3e10" gives 2147483647. Unparseable text
    // throws NumberFormatException before assignment and keeps the old value.
    var = new Integer(dbl.intValue());
    
    if(reEval)
      reEvaluateDependencies(this);
    return;
  }

  /**
   * Converts the value of this variable to a boolean
   */
  public boolean evaluate() {
    if(var == null || var.intValue() == 0)
      return false;
    else
      return true;
  }

  /**
   * Return the Hakansoft type code corresponding to the variable.
   */
  public int getHakansoftType() {
    // Code 1 is the one the function classes check for numeric arguments.
    return 1;
  }
  
  /**
   * Return a Hakansoft VariantXxx corresponding to the variable.
   */
  public Variant getHakansoftValue() {
    double hkVar = 0.0;
    
    String evalVar = getValue();
  
    // Formulas cannot tell an unset variable from a stored zero, since both arrive as 0.0.
    if(var != null) {
      Double dbl = new Double(evalVar);
      hkVar = dbl.doubleValue();
    }
    return new VariantNumber(hkVar);
  }

  /**
   * override to perform some sort of type checking
   * depending on the class descendant
   */
  public boolean performTypeCheck(String userInput) {

    try {
      // This check is stricter than setValue(). Integer parsing rejects "3.9", "1e3", blanks and
      // null, so only plain whole numbers within the int range pass.
      new Integer(userInput);
    } catch (Exception ex) {
      return false;
    }
    return true;
  }
  

  /**
   * Return message to display to user when validation fails
   * @see performTypeCheck()
   */  
  public String getTypeValidationMessage() {

    return "numeric digit input only";
  }

}
