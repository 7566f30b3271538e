package com.norrivex.processflow;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;
import com.norrivex.variables.ArrayVariable;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;
import com.norrivex.variables.VariableReference;
import com.norrivex.variables.VariableReferenceIndex;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**********************************************************************************************************************
The class that deals with some basic tasks required during document generation, like looking for a given variable,
or list of variables in a form, or processing a form.
@see com.norrivex.processflow.DocFormElementProcessor
**********************************************************************************************************************/
public class ProcessFlowHelper
    {
	
	/*****************************************************************************************************************
	This method deals with finding a given variable reference, "varRef" in the list of variablecontexts passed in. If it
	finds it, it returns it.
	*****************************************************************************************************************/
    public static Variable findVariable(HashMap varCtxs, VariableReference varRef) throws Exception
    	{
    	// The context must exist or this throws; a context that exists but lacks the variable
    	// returns whatever getVariable gives back, without an error.
    	VariableContext varCtx = (VariableContext) varCtxs.get(varRef.ctx);
    	if (varCtx == null)
    		throw new Exception("Cannot find Variable Context for context: " + varRef.toString() + " (1)");
    		
    	Variable var = varCtx.getVariable(varRef.var);
    	return var;
    	}
  
 
    /*****************************************************************************************************************
	This method deals with finding a given variable reference, "varRef" in the list of variablecontexts passed in,
	resolving array lengths and array indexes. If it finds it, it returns it.
	*****************************************************************************************************************/
    public static Variable ifindVariable(HashMap varCtxs, VariableReference varRef) throws Exception
    	{
    	// A missing context throws before any length or index handling.
    	VariableContext varCtx = (VariableContext) varCtxs.get(varRef.ctx);
    	if (varCtx == null)
    		throw new Exception("Cannot find Variable Context for context: " + varRef.toString() + " (1)");
    		
    	Variable var = varCtx.getVariable(varRef.var);
    	// A length reference returns the array's length variable and ignores any indexes. The cast
    	// throws ClassCastException if the variable is not an ArrayVariable.
    	if (varRef.length)
    		//i.e. == specifies the length of the array variable ref.
    		{
    		ArrayVariable arrayVar = (ArrayVariable) var;
    		var = arrayVar.getLengthAsVariable();
    		return var;
    		}
   		
    	//get a specific index into the array
    	if (varRef.indexes != null)
    		{
    		//check that it is an array variable
    		if (var instanceof ArrayVariable)
    			{
	   			// Each index is applied to the result of the one before, so indexes [2, 0] take
	   			// entry 2 and then entry 0 of it. Only the first variable is checked with
	   			// instanceof; each intermediate entry must also be an ArrayVariable or the cast
	   			// throws.
	   			for (int i=0; i<varRef.indexes.size(); i++)
	    			{
	    			VariableReferenceIndex varRefIdx = (VariableReferenceIndex) varRef.indexes.get(i);
	    			// A literal index uses its stored number. Otherwise the index variable is
	    			// resolved with findVariable, so it is looked up plainly and never indexed
	    			// itself.
	    			if (varRefIdx.isLiteralIdx())
	    				{
	    				ArrayVariable arrayVar = (ArrayVariable) var;
	    				//now get the right element
	    				var = arrayVar.getEntry(varRefIdx.idx);
	    				}
	    			else
	    				{
	    				//need to look for the indexing variable and use its value
	    				Variable idxVar = findVariable(varCtxs, varRefIdx.idxVarRef);
	    				ArrayVariable arrayVar = (ArrayVariable) var;
	    				//now get the right element
	    				var = arrayVar.getEntry(new Integer(idxVar.getValue()));
	    				}
	    			}
    			}
    		}
    	// With no indexes, or when the variable is not an ArrayVariable, the unindexed variable is
    	// returned.
    	return var;
    	}	//ifindVariable
    
    
    /*****************************************************************************************************************
    This method finds all the variables on a  form dom element (e.g. we create a list of variables from those on the 
    form specified by formElem) and returns an ArrayList of VariableReference objects.
    *****************************************************************************************************************/
    public static ArrayList findVariablesOnForm(Element currFormElem, CoreConfigDS coreCfg)
	    {
	    // Defaults to including FORM_VARIABLE tags.
	    return findVariablesOnForm(currFormElem, true, coreCfg);
	    }
  
    /**
     * With includeVars false, tags configured as FORM_VARIABLE are skipped and other tags are
     * still scanned. Tags from vfs add every variable, and tags from vfv add only elements with
     * VISIBLE="true". Results keep config order: all vfs tags first, then vfv. An element matched
     * by both lists appears twice.
     */
    public static ArrayList findVariablesOnForm(Element currFormElem, boolean includeVars, CoreConfigDS coreCfg)
        {
    	ArrayList variablesOnForm = new ArrayList();
    	String configTag;
    	// vfs.number must be present and numeric or the Integer constructor throws. Properties
    	// vfs.1 to vfs.N must all exist.
    	int vfsNumber = new Integer(coreCfg.cfg.getProperty("vfs.number")).intValue();
    	for (int i=0; i<vfsNumber; i++)
    		{
    		configTag = coreCfg.cfg.getProperty("vfs." + (i+1)).trim();
    		if (configTag.equalsIgnoreCase("FORM_VARIABLE"))
    			{
    			if (includeVars)
    				//only include if we want vars
    				addVariableToList(variablesOnForm, 
 					   currFormElem.getElementsByTagName(configTag),
 					   false);
    			}
    		else
    			addVariableToList(variablesOnForm, 
    					   currFormElem.getElementsByTagName(configTag),
    					   false);
    		}
    	
    	// Same rules for vfv.number and vfv.1 to vfv.N.
    	int vfvNumber = new Integer(coreCfg.cfg.getProperty("vfv.number")).intValue();
    	for (int i=0; i<vfvNumber; i++)
    		{
    		configTag = coreCfg.cfg.getProperty("vfv." + (i+1)).trim();
    		if (configTag.equalsIgnoreCase("FORM_VARIABLE"))
    			{
    			if (includeVars)
    				//only include if we want vars
    				addVariableToList(variablesOnForm, 
 					   currFormElem.getElementsByTagName(configTag),
 					   true);
    			}
    		else
	    		addVariableToList(variablesOnForm, 
    								currFormElem.getElementsByTagName(configTag),
    								true);
    		}

    	return variablesOnForm;
        } // findVariablesOnForm

    
    /***********************************************************************************************************
    Get the hashmap of doc form elements processors, initialise DocFormElementProcessor class with it and return it.
    ***********************************************************************************************************/
    public static DocFormElementProcessor processDocForm(HashMap varCtxs, 
    	   												Element currFormElem,
    	   												Configuration cfg,
    	   												Log log,
    	   												CoreConfigDS coreCfg)
    	   			throws Exception
    	{
	    // Timing covers construction, allocation and processing. An exception skips the log write.
	    long timeStarted = System.currentTimeMillis();
			
	    //Create and initialize doc form element processor!
	    DocFormElementProcessor dfe = new DocFormElementProcessor(varCtxs, currFormElem.getOwnerDocument(), cfg);
	    // Both tables are required. If either is missing, this throws before any element is
	    // processed.
	    DefaultTableModel dtm1 = (DefaultTableModel)coreCfg.elemProcessors.get("epf");
	    DefaultTableModel dtm2 = (DefaultTableModel)coreCfg.elemTagMappings.get("eptmf");
	    if (dtm1!=null && dtm2!=null)
	    	{
	    	// Processor instances are created anew on every call, so none is shared between forms.
	    	HashMap processors = allocProcessors(dfe, varCtxs, dtm1, dtm2, cfg, coreCfg, log);
	    	dfe.setProcessors(processors);
	    	dfe.processDocFormElement(currFormElem);
	    	}
	    else
	    	throw new Exception("Cannot find element processors for 'epf'/'eptmf'");
	    
	    long timeDuration = System.currentTimeMillis() - timeStarted;
	    // getLogLevel throws on a missing or non-numeric setting, and only after the form has
	    // already been processed.
	    log.write(getLogLevel(cfg), "DocFormElementProcessor took: " + timeDuration + "ms");
	    return dfe;
    	} //processDocForm
    
    
    /**********************************************************************************************************************************
     Takes all the rows in "elemProcessors" of form:
     Class Name, Instance Name, Else tag Name
     allocates an instance of each processor class, and maps each tag name in "elemTagMappings" to the
     processor instance named for it.
    **********************************************************************************************************************************/
    public static HashMap allocProcessors(DocFormElementProcessor dfe, 
    									HashMap varCtxs, 
    									DefaultTableModel elemProcessors, 
    									DefaultTableModel elemTagMappings,
    									Configuration cfg,
    									CoreConfigDS coreCfg,
    									Log log)
    	throws Exception
        {
    	
    	 //First get an available processor
         HashMap availableProcessors = new HashMap();
         for (int i=0; i<elemProcessors.getRowCount(); i++)
         	{
         	// Column 0 holds a simple class name resolved in this package: XProcessor loads
         	// com.norrivex.processflow.XProcessor.
         	String elemProcessorClassName = "com.norrivex.processflow.";
         	elemProcessorClassName += (String)elemProcessors.getValueAt(i,0);
         	String elemProcessorInstName = (String)elemProcessors.getValueAt(i,1);
         	String elemProcessorElseTag = (String)elemProcessors.getValueAt(i,2);
         	
         	Class elemProcessorClass = Class.forName(elemProcessorClassName);
         	
         	Constructor elemProcessorConstructor = null;
         	Object[] constructorParams = null;
     		// "None", in any case, picks the five-argument constructor typed by
     		// coreCfg.withoutElseTag. Otherwise the withElseTag constructor is used, with the else
     		// tag third. The argument order must match those type arrays.
     		if (elemProcessorElseTag.equalsIgnoreCase("None"))
     			{
     			elemProcessorConstructor = elemProcessorClass.getConstructor(coreCfg.withoutElseTag);
     			constructorParams = new Object[5];
     			constructorParams[0] = varCtxs;
     			constructorParams[1] = dfe;
     			constructorParams[2] = cfg;
     			constructorParams[3] = coreCfg;
     			constructorParams[4] = log;	
     			}
     		else
     			{
     			elemProcessorConstructor = elemProcessorClass.getConstructor(coreCfg.withElseTag);
     			constructorParams = new Object[6];
     			constructorParams[0] = varCtxs;
     			constructorParams[1] = dfe;
     			constructorParams[2] = elemProcessorElseTag;
     			constructorParams[3] = cfg;
     			constructorParams[4] = coreCfg;
     			constructorParams[5] = log;
     			}
     		
         	//pass in hashmap and docformelementprocessor
         	// The class must implement ElementProcessor. A repeated instance name replaces the
         	// earlier instance.
         	ElementProcessor elemProcessorObject = (ElementProcessor) elemProcessorConstructor.newInstance(constructorParams);
         	
         	//keep ties with the isntance name so we can link up with its tag in the next table
         	availableProcessors.put(elemProcessorInstName, elemProcessorObject);
         	}
         	
        //Now go through the tagname to instance name mappings and assign the element processor
        //to each direct mapping.
        HashMap processors = new HashMap();
     	// Several tags may map to one instance. An instance name missing from the first table maps
     	// the tag to null without error, and a repeated tag keeps its last row.
     	for (int i=0; i<elemTagMappings.getRowCount(); i++)
        	{
     		String elemTagName = (String)elemTagMappings.getValueAt(i,0);
     		String elemInstName = (String)elemTagMappings.getValueAt(i,1);
     		// Written at level 0 through Globals.log, not the log parameter.
     		Globals.log.write(Log.DEBUG0, "Putting processor, " + elemInstName + " ion processors collection for tagName " + elemTagName);
     		processors.put(elemTagName, availableProcessors.get(elemInstName));
        	}
     	
        return processors;
        }
    
    /*****************************************************************************************************************
    This method takes a nodelist (nl) of variable elements of a particular type (e.g. VS), extracts their
    VARCONTEXT/VARNAME pairs and puts it into the ArrayList list. It stops at the first element without a
    VARCONTEXT/VARNAME pair.
    *****************************************************************************************************************/
    private static void addVariableToList(ArrayList list, NodeList nl, boolean visibleNeeded)
        {
    	if (nl != null)
    		{
    		for (int n = 0; n< nl.getLength(); n++)
    			{
    			Element elem = (Element) nl.item(n);
    			
    			String ctx = elem.getAttribute("VARCONTEXT");
    			String var = elem.getAttribute("VARNAME");
		   		// DOM getAttribute gives "" for an absent attribute. An empty context or name
		   		// returns, which ends the scan of the whole node list, while an invisible element
		   		// only skips itself.
		   		if (ctx == null || var == null)
		   			return; //isn't the right type
		   		if (ctx.equals("") || var.equals(""))
		   			return;	//empty variable
		   		if (visibleNeeded)
		   			{
		   			// VISIBLE must equal "true" ignoring case. An absent attribute or any other
		   			// value skips the element.
		   			String visStr = elem.getAttribute("VISIBLE");
		   			if (visStr == null || !visStr.equalsIgnoreCase("true"))
		   				//not visible
		   				continue;
		   			}
		   		VariableReference varRef = new VariableReference(ctx, var);
		   		list.add(varRef);
    			}
    		}
        }

    
    /*****************************************************************************************************************
    Reads the log level for this helper from the configuration.
    *****************************************************************************************************************/
    private static int getLogLevel(Configuration cfg)
    	{
    	// The key names FlowFormMap and must hold an integer.
    	int logLevel = new Integer(cfg.getProperty("debug.com.flowbuilder.processflow.FlowFormMap")).intValue();
    	return logLevel;
    	}

    }	//ProcessFlowHelper
