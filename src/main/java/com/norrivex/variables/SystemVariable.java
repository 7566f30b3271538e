package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;

/**
 * Base class for system variables.
 *
 */

public abstract class SystemVariable extends Variable 
{
	/**
	 * Constructor assigns parent variables
	 */
	public SystemVariable(VariableContext context, String name, Configuration cfg, Log log)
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
	public SystemVariable(VariableContext context, String name, int num, Configuration cfg, Log log)
	{
		super(context, name, num, cfg, log);
	}
	
	/**
	 * If the variable is linked back to the dependenct context then
	 * we would need to return that this value is true.  This would be
	 * used as an indicator in callbacks to establish whether or not
	 * the variable should be re-read.  You would only identify whether
	 * a variable is identified as a linked context variable if it
	 * specifies it's own state.
	 */
	public abstract boolean isLinkedToContext();
	
	/**
	 * Returns true
	 */
	public boolean evaluate()
	{
		// Always true, so a system variable counts as set whatever its value.
		return true;
	}
	
	/**
	 * Returns true
	 */
	public boolean performTypeCheck(String userInput) 
	{
		return true;
	}
	
	/**
	 * Returns null
	 */
	public String getTypeValidationMessage() 
	{
		// Returns null, not the empty string StringVariable gives, so callers must accept null
		// here.
		return null;
	}
}
