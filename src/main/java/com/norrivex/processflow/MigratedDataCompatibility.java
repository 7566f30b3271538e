package com.norrivex.processflow;

import com.norrivex.utils.FlowUtils;
import com.norrivex.variables.Variable;

public class MigratedDataCompatibility 
{

    /**
     * Sets an empty or null value to the initialiser string as a system value. A value equal to
     * the initialiser is left alone. A different value is re-set as a firm value.
     */
    public static void initialiseCSInitString(String initString, Variable var) throws Exception
    {
		String varValue = var.getValue();
		if(varValue==null || varValue.equals(""))
		    var.setValue(initString,true); // set system value
		    
		// else keep a value that differs from the initialiser string as firm value
		else if(!FlowUtils.strEquals(initString,varValue))
		    var.setFirmValue(varValue);
    }
    
    /**
     * Same rules as initialiseCSInitString, using initVar's current value as the initialiser.
     */
    public static void initialiseCSInitVar(Variable initVar, Variable var) throws Exception
    {
		String varValue = var.getValue();
		if(varValue==null || varValue.equals(""))
		    var.setValue(initVar.getValue(),true); // set system value
		    
		// else keep a value that differs from the initialiser var as firm value
		else if(!FlowUtils.strEquals(initVar.getValue(),varValue))
		    var.setFirmValue(varValue);
    }
}
