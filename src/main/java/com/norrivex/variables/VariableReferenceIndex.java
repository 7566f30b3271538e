/*
 * Parses one index token into a literal integer in idx or, when the token isn't an integer, into a
 * VariableReference in idxVarRef.
 */
package com.norrivex.variables;

import java.io.Serializable;

public class VariableReferenceIndex implements Serializable
{

    public int idx=-1;
    public VariableReference idxVarRef=null;

    //sort the string value out
    public VariableReferenceIndex(String var)
    {
	parseVar(var);
    }

    public boolean isRefToVariable()
    {
	return (idxVarRef!=null);
    }

    /**
     * idx stays -1 when the token wasn't numeric, so -1 marks the absence of a literal.
     */
    public boolean isLiteralIdx()
    {
	return (idx!=-1);
    }

    public String toString()
    {
	if (idx!=-1)
	{
	    return String.valueOf(idx);
	} else
	{
	    return idxVarRef.toString();
	}
    }


    private void parseVar(String inputVar)
    {
	try
	{
	    idx=Integer.parseInt(inputVar);
	} catch (Exception e)
	{
	    //its a variable then
	    idxVarRef=new VariableReference(inputVar);
	}

    }

}
