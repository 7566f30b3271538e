package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantString;

/**
 * This is a variable that behaves similarly to a string.
 *
 */

public class StringVariable extends Variable 
{
	/**
	 * Instance var
	 */
	private String var = null;
	
	/**
	 * Constructor assigns parent variables
	 */
	public StringVariable(VariableContext context, String name, Configuration cfg, Log log)
	{
		super(context, name, cfg, log);
	}
	
	/**
	 * New constructor for variable creation
	 * @param context variable context
	 * @param name variable name
	 * @param num variable number
	 * @param cfg configuration variable
	 * @param log logger variable
	 */
	public StringVariable(VariableContext context, String name, int num, Configuration cfg, Log log)
	{
		super(context, name, num, cfg, log);
	}
	
	/**
	 * Returns value of variable instance which is string
	 */
	public String getValue()
	{
		// An unset value reads as an empty string, so callers never get null.
		if (var == null)
		{
			return "";
		}
		return var;
	}
	
	/**
	 * Sets value of variable instance and runs the re-evaluate actions
	 */
	public void setValue(String newVal, boolean reEval) throws Exception
	{
		// The value is stored before dependencies are re-evaluated, so dependents see the new
		// value. A null is kept as is and reads back as "".
		var = newVal;
		if (reEval)
		{
			reEvaluateDependencies(this);
		}
	}
	
	/**
	 * Evaluates the variable
	 */
	public boolean evaluate()
	{
		// True only when a non-empty value is set.
		return (var != null && !var.equals(""));
	}
	
	/**
	 * Returns the hakansofttype
	 */
	public int getHakansoftType()
	{
		// The same string type code that the string functions check for.
		return 2;
	}
	
	/**
	 * Returns the string value
	 */
	public Variant getHakansoftValue()
	{
		String hkVar = getValue();
		return new VariantString(hkVar);
	}
	
	/**
	 * Returns true
	 */
	public boolean performTypeCheck(String userInput) 
	{
		// Any input is accepted for a string, so there is never a validation message.
		return true;
	}
	
	/**
	 * Empty string
	 */
	public String getTypeValidationMessage() 
	{
		return "";
	}
}
