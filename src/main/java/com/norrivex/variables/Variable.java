/*
 * Holds one named, typed flow variable together with its rules: an optional init source, a formula
 * expression, and validation and warning settings. Subclasses supply value storage and type
 * conversion through the abstract methods. This class drives re-evaluation: reEvaluateDependencies
 * looks up a changed variable's dependents in its context's dependency map and calls
 * evaluateExpression on each. A firm value, set once an expression has produced a new result,
 * stops the init source from overwriting it.
 */
package com.norrivex.variables;

import com.norrivex.processflow.ProcessFlowHelper;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Formula;
import com.hakansoft.Formula.FormulaEngine;
import com.hakansoft.Formula.Variant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class Variable implements Serializable,Cloneable {

    private String name=null;
    private int number;
    private VariableContext context = null;
    protected int logLevel;
    protected String webapp=null;

    /**
     * Set by setFirmValue with a non-null value; while true, evaluateExpression and initialise
     * stop copying init values in, though expression results still apply.
     */
    protected boolean hasFirmValue=false;

    //indicates if the variable has an init statement
    protected boolean hasInit=false;
    protected String initLiteral=null;
    /**
     * Names another variable whose value evaluateExpression copies in while no firm value is held.
     */
    protected VariableReference initVar=null;

    //formula expression evaluated by the formula engine
    protected String expr= null;

    //how to carry out validation of a variable
    protected boolean isMandatory=false;
    protected boolean isTypeCheckReqd=false;
    protected String errorMessage=null;
    protected VariableReference validationVar=null;

    //to store a warning condition for a variable
    protected boolean hasWarningBeenGiven=false;
    protected String warningMessage=null;
    protected VariableReference warnVar=null;

    protected Configuration _cfg=null;
    protected Log _log=null;

    public Variable(VariableContext context,String name,Configuration cfg, Log log) {
	_cfg=cfg;
	_log=log;
	this.name=name;
	this.context=context;
	this.webapp=webapp;
	// The debug level is parsed as an int from configuration, so a missing or non-numeric property
	// makes construction fail with NumberFormatException.
	this.logLevel=new Integer(_cfg.getProperty("debug.com.flowbuilder.variables.resolution")).intValue();
    }

    /**
     * Same as the other constructor but also records the variable's number; the other one leaves
     * number at 0.
     */
    public Variable(VariableContext context,String name,int num,Configuration cfg, Log log) {
	_cfg=cfg;
	_log=log;
	this.name=name;
	this.number=num;
	this.context=context;
	this.webapp=webapp;
	this.logLevel=new Integer(_cfg.getProperty("debug.com.flowbuilder.variables.resolution")).intValue();
    }

    public String getName() {
	return name;
    }

    public int getNumber() {
	return number;
    }

    public String getExpr() {
	return expr;
    }

    public boolean hasFirmValue() {
	return hasFirmValue;
    }

    public VariableContext getContext() {
	return context;
    }

    public void setExpr(String ex) {
	expr=ex;
    }

    // methods for guess/init functionality of variables
    public boolean hasInit() {
	return hasInit;
    }

    public String getInitLiteral(){
	return initLiteral;
    }

    public VariableReference getInitVariable() {
	return initVar;
    }

    // access methods for validation condition of variables
    public boolean isMandatory() {
	return isMandatory;
    }

    public boolean isTypeCheckReqd() {
	return isTypeCheckReqd;
    }

    public String getErrorMessage() {
	return errorMessage;
    }

    public String getWarningMessage() {
	return warningMessage;
    }

    public VariableReference getWarnVar(){
	return warnVar;
    }

    public VariableReference getValidationVar() {
	return validationVar;
    }

    // methods for warning message functionality
    public boolean hasWarningBeenGiven(){
	return hasWarningBeenGiven;
    }

    public void setWarningGiven() {
	hasWarningBeenGiven=true;
    }

    public void resetWarningGiven() {
	hasWarningBeenGiven=false;
    }


    public void setWarning(String msg, VariableReference warnRef) {
	warningMessage = msg;
	warnVar = warnRef;
    }

    public void setInit(String literal, VariableReference initRef) {
	hasInit=true;
	initLiteral=literal;
	initVar=initRef;
    }

    /**
     * A null message keeps any error text already set, so the condition reference can be replaced
     * without losing the message.
     */
    public void setValidationCondition(String msg, VariableReference ref) {
	validationVar=ref;
	if (msg!=null) {
	    errorMessage=msg;
	}
    }

    public void setValidationClause(boolean mand, boolean typeCheck) {
	isMandatory=mand;
	isTypeCheckReqd=typeCheck;
    }

    public void setErrorMessage(String e) {
	errorMessage=e;
    }

    /**
     * Methods which should be overwritten in sub-classes.
     */
    public abstract String getValue();
    public abstract void setValue(String value,boolean reEval) throws Exception;
    public abstract boolean evaluate();
    public abstract int getHakansoftType();
    public abstract Variant getHakansoftValue();

    public abstract boolean performTypeCheck(String value);
    public abstract String getTypeValidationMessage();

    /**
     * Passes reEval as false.
     */
    public void setValue(String newVal) throws Exception  {
	setValue(newVal,false);
    }

    /**
     * Takes the list of VariableReference entries stored under changedVar's name in changedVar's
     * context dependency map and re-runs evaluateExpression on each one. The references are
     * resolved across the associated contexts of this variable's own context. A name with no list
     * ends the call quietly, and any exception is logged rather than thrown.
     */
    public void reEvaluateDependencies(Variable changedVar) {

	_log.write(logLevel, "Variable: "+changedVar.getName()+" reEvaluateDependencies");

	try {

	    HashMap depMap=changedVar.getContext().getDepMap();
	    ArrayList dependents=(ArrayList)depMap.get(changedVar.getName());

	    if (dependents==null) {
		return;
	    }

	    Iterator itr = dependents.iterator();
            while (itr.hasNext()) {
                VariableReference dependentRef=(VariableReference)itr.next();
		_log.write(logLevel, "Variable: "+changedVar.getName()+" reEvaluateDependencies, dependency: "+dependentRef);
		Variable varToReEval=ProcessFlowHelper.findVariable((context.getVarCtxs()),dependentRef);
		// References that resolve to no variable are skipped.
		if (varToReEval != null) {
 		    //re-eval its expr literal
		    varToReEval.evaluateExpression();
		}
	    }
	} catch (Exception ex) {
	    _log.write(Log.ERROR,"Exception: ");
	    _log.printStackTrace(ex);
	}
    }

    /**
     * Works in two steps: copy the init source's value while there is no firm value, then evaluate
     * expr, so an expression result wins over the init value. Example: the value is "3" and expr
     * yields "5", so the variable is marked firm and set to "5" with reEval true, and later calls
     * skip the init copy. Exceptions are logged, not thrown.
     */
    public void evaluateExpression() {

	_log.write(logLevel, "Variable: "+name+" evaluateExpression, hasFirmValue: "+hasFirmValue);

	try {
	    //run the guess expression but only if we don't have a firm value
	    if (initVar!=null && !hasFirmValue) {
		_log.write(logLevel, "Initialise to: "+initVar.toString());
		Variable sourceVar=ProcessFlowHelper.findVariable((context.getVarCtxs()),initVar);
		String origValue=getValue();
		String newValue=sourceVar.getValue();

		// Only a value that differs is written, so an unchanged source causes no set at all.
		if (!FlowUtils.strEquals(origValue,newValue)) {
		    setValue(newValue,true);
		}
	    }

	    if (expr != null) {
		//re-evaulate using formula engine
		FormulaEngine fe=new FormulaEngine(context.getFh());
		Formula f=fe.createFormula(expr);
		Variant v=f.evaluate();
		String origValue=getValue();
		String newValue=v.toString();

		if (!FlowUtils.strEquals(origValue,newValue)) {
		    // Marking the value firm before setting it keeps later init copies from overriding the
		    // expression result.
		    setFirmValue(newValue);
		    setValue(newValue,true);
		}
	    }
	} catch (Exception ex) {
	    _log.write(Log.ERROR,"Exception: ");
	    _log.printStackTrace(ex);
	}

    }

    /**
     * Applies an init value only while the variable holds no firm value.
     */
    public void initialise(String initVal, boolean reEval) throws Exception {
	//dont set the value if we have a firm value.
	if (!hasFirmValue) {
	    setValue(initVal,reEval);
	}
    }

    public void setFirmValue(String newVal) throws Exception {
	setFirmValue(newVal,false);
    }

    /**
     * A null value leaves the flag unchanged; otherwise reset=true clears it and reset=false sets
     * it, so setFirmValue(x, true) is the way to turn the flag off.
     */
    public void setFirmValue(String newVal, boolean reset) throws Exception {
	if (newVal != null) {
	    if (reset) {
		hasFirmValue=false;
	    } else {
		hasFirmValue=true;
	    }
	}
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares its context, references,
     * configuration and log objects with the original.
     */
    protected Object clone() throws CloneNotSupportedException {
	return super.clone();
    }

    /**
     * Two variables are equal when their getValue strings match, with two nulls counting as equal;
     * name, type and context are not compared. VariableContext.write relies on this rule to detect
     * changed variables.
     */
    public boolean equals(Object otherObj) {
	if (this == otherObj) {
	    return true;
	}

	if (otherObj==null) {
	    return false;
	}

	if (!(otherObj instanceof Variable)) {
	    return false;
	}

	Variable otherVar=(Variable)otherObj;

	String thisValue=getValue();
	String otherValue=otherVar.getValue();

	// following code copes with nulls
	if (thisValue==null && otherValue==null) {
	    return true;
	}

	if (thisValue == null && otherValue!=null) {
	    return false;
	}

	if (thisValue != null && otherValue==null) {
	    return false;
	}

	if (thisValue.equals(otherValue)) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The base version ignores round and returns the raw value.
     */
    public String getDisplayValue(boolean round) {
	return getValue();
    }

}
