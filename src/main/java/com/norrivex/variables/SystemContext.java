/*
 * Exposes the current date and time, the webapp value and each configuration property as string
 * variables in a context named "System". The constructor registers these variables through
 * initialise and then builds the two dependency maps. readContext fills the variables with the
 * current time in several formats and with the current property values. writeContext stores
 * nothing, so these values are read-only from this context's side.
 */
package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * The system context reads all system variables
 * and also configuration variables.
 *
 */

public class SystemContext extends VariableContext 
{
	/**
	 * Context name
	 */
	private static final String CONTEXT_NAME = "System";
	
	/**
	 * Configuration variable
	 */
	private Configuration _cfg;
	
	/**
	 * Constructor with 4 arguments
	 */
	public SystemContext(FormulaHandler fh, HashMap varCtxs, Configuration cfg, Log log) throws Exception
	{
		super(fh, CONTEXT_NAME, varCtxs, cfg, log);
		
		_cfg = cfg;
		
		// Registers every variable in the map inherited from the superclass before either
		// dependency map is built.
		initialise(currentVars);
		createDepMap();
		createDepMap2();		
	}
	
	/**
	 * Initialise method
	 * @param loadVars
	 * @throws Exception
	 */
	protected void initialise(HashMap loadVars) throws Exception
	{
		Variable var;
		
		var = createVariable("LongDate", "STRING");
		loadVars.put("LongDate", var);
		
		var = createVariable("ShortDate", "STRING");
		loadVars.put("ShortDate", var);
		
		var = createVariable("Time24", "STRING");
		loadVars.put("Time24", var);
		
		var = createVariable("Webapp", "STRING");
		loadVars.put("Webapp", var);
		
		var = createVariable("RawDate", "DATE");
		loadVars.put("RawDate", var);
		
		Enumeration _enum = _cfg.propertyNames();
		String propertyKey;
		while(_enum.hasMoreElements())
		{
			propertyKey = (String)_enum.nextElement();
			
			if(!propertyKey.startsWith("/*"))
			{
				var = createVariable(propertyKey, "STRING");
				loadVars.put(propertyKey, var);				
			}
		}
	}
	
	/**
	 * Overrides readContext
	 */
	protected void readContext(HashMap loadVars) throws Exception
	{
		// One timestamp feeds every formatted value, so ShortDate, LongDate, Time24 and RawDate
		// all describe the same instant.
		Date now = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);

		Variable var = getVariable("ShortDate");
		var.setValue(sdf.format(now));
				
		sdf = new SimpleDateFormat(FlowConstants.SYSTEM_CONTEXT_LONG_FORMAT);
		var = getVariable("LongDate");
		var.setValue(sdf.format(now));
		
		sdf = new SimpleDateFormat(FlowConstants.SYSTEM_CONTEXT_TIME_FORMAT);
		var = getVariable("Time24");
		var.setValue(sdf.format(now));
				
		var = getVariable("Webapp");
		var.setValue(webapp);
				
		var = getVariable("RawDate");
		// RawDate was created as a DATE variable but is set from text formatted with the alternate
		// date pattern.
		sdf = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR_ALT1);
		var.setValue(sdf.format(now));
		
		Enumeration _enum = _cfg.propertyNames();
		String propertyKey;
		while(_enum.hasMoreElements())
		{
			propertyKey = (String)_enum.nextElement();
			
			if(!propertyKey.startsWith("/*"))
			{			
				// Looks up each key by name, so it relies on initialise having registered that
				// key; a property added after construction has no variable registered for it.
				var = getVariable(propertyKey);
				var.setValue(_cfg.getProperty(propertyKey));
			}
		}
	}
	
	/**
	 * Nothing is written back for the system context
	 */
	protected void writeContext(HashMap changedVars)
		throws Exception
	{}
	
	/**
	 * Returns false as there are no variable numbers
	 */
	protected boolean hasVarNos()
	{
		return false;
	}
	
	/**
	 * Returns debug variable entry
	 */
	protected String getDebugEntryName()
	{
		return "debug.com.flowbuilder.variables.SystemContext";
	}
}
