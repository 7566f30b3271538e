/*
 * Names a variable through a pair of strings, ctx and var, where the context that holds it is
 * optional; it can also carry index entries and a length flag. References compare equal ignoring
 * case, and toString renders them as ctx.var with an optional .length suffix.
 */
package com.norrivex.variables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class implements a reference to a variable, optionally qualified by its context.
 */
public class VariableReference implements Serializable
{

    // context of variable reference
    public String ctx=null;

    // the actual variable reference
    public String var=null;

    // associated indexes if array or combination
    public ArrayList indexes=null;
    public boolean length=false;

    public VariableReference(String ctx, String var)
    {
	this.ctx=ctx;
	this.var=var;
    }

    /**
     * Splits at the first dot: "order.total" gives ctx "order" and var "total", "a.b.c" gives ctx
     * "a" and var "b.c", and a name with no dot leaves ctx null.
     */
    public VariableReference(String var)
    {
	int dotIdx=var.indexOf(".");
	if (dotIdx!=-1)
	{
	    ctx=var.substring(0,dotIdx);
	    this.var=var.substring(dotIdx+1);
	}
	else
	{
	    this.var=var;
	}
    }

    /**
     * Both ctx and var must be non-null on both sides to compare equal; a reference without a
     * context never equals another reference.
     */
    public boolean equals(Object otherObj) {
            if (!(otherObj instanceof VariableReference)) {
                return false;
            }

            VariableReference otherVarRef=(VariableReference)otherObj;

            if (ctx!=null && var !=null && otherVarRef.ctx != null && otherVarRef.var != null )
            {
		if (ctx.equalsIgnoreCase(otherVarRef.ctx) && var.equalsIgnoreCase(otherVarRef.var))
                {
		    return true;
		} else
                {
		    return false;
		}
	    }
            else
            {
		return false;
	    }
    }

    /**
     * Lowercasing the concatenation makes references that are equal under equalsIgnoreCase hash
     * alike; a null ctx contributes the text "null".
     */
    public int hashCode()
    {
	// equals ignores case, so the hash does too
	String tmp=(ctx+var).toLowerCase();
	return tmp.hashCode();
    }

    /**
     * A null ctx prints as "null", so a bare "total" renders as "null.total".
     */
    public String toString()
    {
	StringBuffer ret=new StringBuffer();

	ret.append(ctx);
	ret.append(".");
	ret.append(var);

	if (length)
	{
	    ret.append(".length");
	}
	return ret.toString();
    }


    private void parseVar(String inputVar)
    {
	String lcInput=inputVar.toLowerCase();

	if (lcInput.endsWith(".length"))
	{
	    length=true;
	    this.var=inputVar.substring(0,inputVar.length()-7);
	    return;
	}

	int idxLeft=inputVar.indexOf("[");
	if (idxLeft==-1)
        {
            //no indexing
            this.var=inputVar;
            return;
        } else
        {
            this.indexes=new ArrayList();
            this.var=inputVar.substring(idxLeft);
            int idxRight=inputVar.lastIndexOf("]");
            if (idxRight==-1)
            {
                idxRight=inputVar.length();
            }

            String indexList=inputVar.substring(idxLeft+1, idxRight);

            StringTokenizer tokens=new StringTokenizer(indexList,", ");
            while (tokens.hasMoreTokens())
            {
                String token=tokens.nextToken();
                VariableReferenceIndex index=new VariableReferenceIndex(token);
                indexes.add(index);
            }
        }

    }

}
