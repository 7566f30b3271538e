package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantNumber;

/**
 * This variable keeps a counter which is useful for iterating through various
 * elements within a collection.
 *
 */

public class SystemCounterVariable extends SystemVariable 
{
	/**
	 * Instance var
	 */
	private int var = 0;
	
	/**
	 * Constructor assigns parent variables
	 */
	public SystemCounterVariable(VariableContext context, String name, Configuration cfg, Log log)
	{
		super(context, name, cfg, log);
	}
	
	/**
	 * Returns counter value as a string
	 */
	public String getValue()
	{
		return String.valueOf(var);
	}
	
	/**
	 * Sets set the value of the counter variable as an integer
	 */
	public void setValue(String newVal, boolean reEval) throws Exception
	{
		// Input must be an integer string; empty, null or non-numeric input throws
		// NumberFormatException. reEval is ignored, so no dependencies are re-evaluated.
		var = Integer.parseInt(newVal);
	}
	
	/**
	 * Increases the counter
	 */
	public void incr()
	{
		// int arithmetic here and in the methods below wraps at the int limits without error.
		var++;
	}
	
	/**
	 * Decreses the counter
	 */
	public void decr()
	{
		var--;
	}
	
	/**
	 * Increases the counter by specified amount
	 */
	public void incrBy(int i)
	{
		var += i;
	}
	
	/**
	 * Decreases the counter by specific amount
	 */
	public void decrBy(int i)
	{
		var -= i;
	}
	
	/**
	 * If the variable is linked back to the dependenct context then
	 * we would need to return that this value is true.  This would be
	 * used as an indicator in callbacks to establish whether or not
	 * the variable should be re-read.  You would only identify whether
	 * a variable is identified as a linked context variable if it
	 * specifies it's own state.
	 */
	public boolean isLinkedToContext()
	{
		return true;
	}
	
	/**
	 * Returns the hakansoft number type
	 */
	public int getHakansoftType()
	{
		return 1;
	}
	
	/**
	 * Returns the context counter as number
	 */
	public Variant getHakansoftValue()
	{
		double hkVar = 0;
		// Round-trips through the decimal string, so the number is always whole.
		hkVar = new Double(getValue()).doubleValue();
		return new VariantNumber(hkVar);
	}
}
