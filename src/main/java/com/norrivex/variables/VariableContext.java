/*
 * Holds a named set of variables that subclasses read from and write to a store. It keeps a cloned
 * snapshot of the last read or written state, so that write passes on only the variables whose
 * value changed. read fills currentVars through readContext and then takes the snapshot; write
 * compares each current variable with its snapshot by value, hands the changed ones to
 * writeContext, and refreshes the snapshot. The context also carries the formula handler, the map
 * of associated contexts that variables use to resolve references, and dependency maps that
 * subclasses build. createVariable and icreateVariable map a type name to a concrete Variable
 * subclass.
 */
package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class VariableContext implements Serializable {

    protected String webapp=null;
    private String name=null;
    /**
     * Variables by name as currently held; getCurrentVars hands out this same map, so callers'
     * changes to it show here.
     */
    protected HashMap currentVars=null;
    /**
     * The snapshot of clones that setDBVars takes after each read and after each write that stored
     * something.
     */
    private HashMap dbVars=null;

    /**
     * Stays null until a subclass calls createDepMap; reEvaluateDependencies expects each name to
     * map to an ArrayList of VariableReference, or to null when there are no dependents.
     */
    protected HashMap depMap=null;
    protected HashMap depMap2=null;

    protected int logLevel=0;

    //indicates if we use variable numbers
    protected abstract boolean hasVarNos();

    // Return the name of the required debug entry in the relevant config file.
    protected abstract String getDebugEntryName();

    // formula handler for variable declarations.
    private FormulaHandler fh=null;

    // associated variable contexts
    protected HashMap varCtxs=null;

    protected Configuration _cfg=null;
    protected Log _log=null;

    public VariableContext(FormulaHandler fh, String name, HashMap varCtxs, Configuration cfg, Log log) throws Exception {
	this.name=name;
	this.fh=fh;
	this.varCtxs=varCtxs;
	this.webapp=webapp;
	_cfg=cfg;
	_log=log;
	currentVars=new HashMap();
	dbVars=new HashMap();
	// getDebugEntryName is called from this constructor, before any subclass fields are
	// initialised, so an implementation should return a constant. A missing or non-numeric entry
	// throws.
	logLevel=new Integer(cfg.getProperty(this.getDebugEntryName())).intValue();

    }

    public String getName() {
	return name;
    }

    public FormulaHandler getFh(){
	return fh;
    }

    public HashMap getVarCtxs() {
	return varCtxs;
    }

    public HashMap getCurrentVars() {
	return currentVars;
    }

    public HashMap getDepMap() {
	return depMap;
    }

    public HashMap getDepMap2() {
	return depMap2;
    }

    public Variable getVariable(String var) {
	return (Variable)currentVars.get(var);
    }

    /**
     * To read the variables in from the database.
     * Basically calls abstract methods from subclasses.
     */
    public void read() throws Exception {
	// The snapshot must come after readContext fills currentVars; taken before, it would be empty
	// and the first write would treat every variable as changed.
	readContext(currentVars);
	setDBVars();
    }

    /**
     * To write the variables back to the database.
     * We only want to write those variables that have actually changed though.
     */
    public void write() throws Exception {
	HashMap changedVars=new HashMap();

	Set entries = currentVars.entrySet();
	Iterator itr=entries.iterator();
	while (itr.hasNext()) {
	    Map.Entry entry=(Map.Entry)itr.next();
	    Variable currentVar=(Variable)entry.getValue();
	    // A variable absent from the snapshot gives null here, and equals(null) is false, so new
	    // variables count as changed.
	    Variable dbVar=(Variable)dbVars.get(currentVar.getName());

	    if (!currentVar.equals(dbVar)) {
		changedVars.put(currentVar.getName(),currentVar);
	    }
	}

	// When nothing changed, writeContext is not called and the snapshot stays as it was.
	if (changedVars.size() > 0) {
	    writeContext(changedVars);
	    // Runs only if writeContext returns normally, so the next write compares against what was
	    // just stored.
	    setDBVars();
	}
    }

    protected abstract void readContext(HashMap currentVars) throws Exception;
    protected abstract void writeContext(HashMap changedVars) throws Exception;

    public StringBuffer showContents() {
	return showContents(false);
    }

    /**
     * Lists the current variables with their settings, then the snapshot values. With showAsHTML
     * each line becomes a table row and the caller supplies the enclosing table tags; otherwise
     * the lines are separated by newlines.
     */
    public StringBuffer showContents(boolean showAsHTML) {
	StringBuffer out=new StringBuffer();

	if (showAsHTML) {
	    out.append("<tr><td>");
	} else {
	    out.append("\n");
	}

	out.append("Contents of ");
	out.append(name);
	out.append(" context:");

	if (showAsHTML) {
	    out.append("</td></tr><tr><td>");
	} else {
	    out.append("\n");
	}

	out.append("  Current Variables:");

	Set entries = currentVars.entrySet();
	Iterator itr=entries.iterator();

	while (itr.hasNext()) {
	    Map.Entry entry=(Map.Entry)itr.next();
	    String varName=(String)entry.getKey();
	    Variable var=(Variable)entry.getValue();

	    if (showAsHTML) {
		out.append("</td></tr><tr><td>");
	    } else {
		out.append("\n");
	    }

	    out.append(varName);
	    out.append(": value (");
	    out.append(var.getValue());
	    out.append(")");

	    if (var.isMandatory()) {
		out.append(" (mandatory) ");
	    }

	    if (var.isTypeCheckReqd()) {
		out.append(" (type_check_reqd) ");
	    }

	    if (var.getValidationVar()!=null) {
		out.append(" validation (condition: ");
		out.append(var.getValidationVar().toString());
		out.append(" message: "+var.getErrorMessage()+")");
	    }

	    if (var.getExpr()!=null) {
		out.append(" expr (");
		out.append(var.getExpr());
		out.append(")");
	    }

	    if (var.hasInit()) {
		String initLiteral=var.getInitLiteral();
		VariableReference initVar=var.getInitVariable();

		// When both are set the literal is shown; the variable reference is printed only when the
		// literal is null.
		if (initLiteral != null) {
		    out.append(" init (literal: ");
		    out.append(initLiteral);
		} else {
		    out.append(" init (variable: ");
		    out.append(initVar.toString());
		}
		out.append(")");
	    }


	    if (var.getWarnVar()!=null) {
		out.append(" warn (condition: ");
		out.append(var.getWarnVar().toString());
		out.append(" message: "+var.getWarningMessage()+")");
	    }

	}

	if (showAsHTML) {
	    out.append("</td></tr><tr><td>");
	} else {
	    out.append("\n");
	}

	out.append("  DB Variables:");

	entries = dbVars.entrySet();
	Iterator itr2=entries.iterator();

	while (itr2.hasNext()) {
	    Map.Entry entry=(Map.Entry)itr2.next();
	    String varName=(String)entry.getKey();
	    Variable var=(Variable)entry.getValue();

	    if (showAsHTML) {
		out.append("</td></tr><tr><td>");
	    } else {
		out.append("\n");
	    }

	    out.append(varName);
	    out.append(": value (");
	    out.append(var.getValue());
	    out.append(")");
	}

	if (showAsHTML) {
	    out.append("</td></tr>");
	}

	return out;
    }

    /**
     * Maps a case-insensitive type name to a new variable numbered varNumber; NUMBER and INT both
     * give IntegerVariable, and an unrecognised type returns null. Each test runs independently
     * and a match overwrites newVar, but the names never overlap.
     */
    protected Variable createVariable(String varName, String varType, int varNumber) {
	Variable newVar=null;

	if (varType.equalsIgnoreCase("STRING")) {
	    newVar=new StringVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("NUMBER")) {
	    newVar=new IntegerVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("INT")) {
	    newVar=new IntegerVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("DATE")) {
	    newVar=new DateVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("FLOAT")) {
	    newVar=new DoubleVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("BOOL")) {
	    newVar=new BooleanVariable(this,varName,varNumber, _cfg, _log);
	}

	return newVar;
    }

    /**
     * The same mapping, without a variable number.
     */
    protected Variable createVariable(String varName, String varType) {
	Variable newVar=null;

	if (varType.equalsIgnoreCase("STRING")) {
	    newVar=new StringVariable(this,varName, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("NUMBER")) {
	    newVar=new IntegerVariable(this,varName, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("INT")) {
	    newVar=new IntegerVariable(this,varName, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("DATE")) {
	    newVar=new DateVariable(this,varName, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("FLOAT")) {
	    newVar=new DoubleVariable(this,varName, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("BOOL")) {
	    newVar=new BooleanVariable(this,varName, _cfg, _log);
	}

	return newVar;
    }

    /**
     * Passes -1 as the number.
     */
    protected Variable icreateVariable(String varName, String varType) {
	return icreateVariable(varName,varType,-1);
    }

    /**
     * Like createVariable, but also accepts COUNTER, which builds a SystemCounterVariable without
     * a number.
     */
    protected Variable icreateVariable(String varName, String varType, int varNumber) {
	Variable newVar=null;

	if (varType.equalsIgnoreCase("STRING")) {
	    newVar=new StringVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("NUMBER")) {
	    newVar=new IntegerVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("INT")) {
	    newVar=new IntegerVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("DATE")) {
	    newVar=new DateVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("FLOAT")) {
	    newVar=new DoubleVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("BOOL")) {
	    newVar=new BooleanVariable(this,varName,varNumber, _cfg, _log);
	}

	if (varType.equalsIgnoreCase("COUNTER")) {
	    newVar=new SystemCounterVariable(this,varName, _cfg, _log);
	}

	return newVar;
    }


    /**
     * Rebuilds the snapshot from scratch by cloning each current variable, so a value later set on
     * a current variable doesn't alter its snapshot copy. The clones are shallow copies made by
     * Object.clone.
     */
    private void setDBVars() throws Exception {
	dbVars.clear();

	Set entries = currentVars.entrySet();
	Iterator itr=entries.iterator();

	while (itr.hasNext()) {
	    Map.Entry entry=(Map.Entry)itr.next();
	    Variable origVar=(Variable)entry.getValue();
	    Variable copyVar=(Variable)origVar.clone();
	    dbVars.put(new String((String)entry.getKey()),copyVar);
	}
    }

    /**
     * Seeds the map with every name in currentVars at call time, each mapped to null to mean no
     * dependents yet, so it must run after the variables are read.
     */
    protected void createDepMap() {
	depMap=new HashMap();

	Iterator itr=currentVars.keySet().iterator();
	while (itr.hasNext()) {
	    String varName=(String)itr.next();
	    depMap.put(varName,null);
	}
    }

    /**
     * Builds depMap2 the same way as createDepMap.
     */
    protected void createDepMap2() {
	depMap2=new HashMap();

	Iterator itr=currentVars.keySet().iterator();
	while (itr.hasNext()) {
	    String varName=(String)itr.next();
	    depMap2.put(varName,null);
	}
    }

}
