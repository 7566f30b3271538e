/*
 * Holds FlowFormMapLinkDS links in an ArrayList together with a map of variable contexts, and
 * evaluate checks the conditional links against that map.
 */
package com.norrivex.processflow;

import com.norrivex.datastructures.FlowFormMapLinkDS;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;
import com.norrivex.variables.VariableReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LinkQueue extends ArrayList 
{
    private HashMap varCtxs=null;
    
    public LinkQueue(HashMap varCtxs)
    {
        super();
        this.varCtxs = varCtxs;
    }
    
    // true only if every conditional link's condition variable evaluates to true
    public boolean evaluate()
    {
		// iterate links
    	boolean retVal = true;
		for(Iterator it=this.iterator(); it.hasNext(); ) 
		{
		    FlowFormMapLinkDS link = (FlowFormMapLinkDS)it.next();
		    if(link.conditional)
		    {
				VariableReference varRef = new VariableReference(link.condition);
		        // The parsed context and variable name are written back onto each conditional link
		        // reached, so links after the first false one stay unparsed.
		        link.conditionCtx = varRef.ctx;
		        link.conditionVarName = varRef.var;
				VariableContext varCtx = (VariableContext)varCtxs.get(link.conditionCtx);
		    	Variable variable = varCtx.getVariable(link.conditionVarName);
		        if(!variable.evaluate())
				{ 
					retVal = false;
					break;
		
		    	}
		    }
		}
		// An empty queue, or one with no conditional links, returns true.
		return(retVal);
	} 
}
