/*
 * Drives one flow instance through its life on top of a map of named variable contexts. createCS,
 * or editCS through readCS, fills that map from the datastore with the FlowInstance, System,
 * FlowDefinition and FlowInfo contexts. initialiseCS then builds the cross-context dependency
 * maps, finds the form suite and creates the FlowFormMap that tracks the current form. A page goes
 * through renderForm, then validateVariables, which stores accepted input through updateVariables,
 * then commonNextPage. draftCS and finaliseCS store a status in the FlowInstance Status variable
 * and call generateDocs, which reads that status to choose document types and which code triggers
 * run around document and email generation.
 */
package com.norrivex.processflow;

import com.norrivex.datastore.AuditLog;
import com.norrivex.datastore.FlowDefinition;
import com.norrivex.datastore.FlowDefinitionVariables;
import com.norrivex.datastore.FlowInstance;
import com.norrivex.datastore.FlowInstanceOutput;
import com.norrivex.datastore.FlowInstanceVariables;
import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.datastructures.GenDocsInput;
import com.norrivex.datastructures.GenDocsOutput;
import com.norrivex.datastructures.GenEmailsInput;
import com.norrivex.datastructures.ValidationError;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Log;
import com.norrivex.variables.FlowDefinitionContext;
import com.norrivex.variables.FlowInfoContext;
import com.norrivex.variables.FlowInstanceContext;
import com.norrivex.variables.FormulaHandler;
import com.norrivex.variables.FunctionManager;
import com.norrivex.variables.SystemContext;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;
import com.norrivex.variables.VariableReference;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * State is filled in stages: the instance ID, contexts and definition document by createCS or
 * readCS, the form map and suite element by initialiseCS, and the rendered copy by renderForm. A
 * method called before its stage finds these fields null.
 */
public class ProcessFlowEngine implements Serializable {
	/**
	 * Flow instance ID: returned by FlowInstance.create in createCS, or passed to editCS and
	 * readCS. It keys the audit rows, document and email generation.
	 */
	protected int csid;

	/**
	 * Formula handler shared by every context built for the current instance; createCS and readCS
	 * each build a new one around the new context map.
	 */
	protected FormulaHandler fh = null;
	
	/**
	 * Context name to VariableContext, with keys "FlowInstance", "System", "FlowDefinition" and
	 * "FlowInfo". createCS and readCS each replace it with a new map.
	 */
	protected HashMap varCtxs = null;
	
	/**
	 * Created in initialiseCS; supplies the current form ID, next-form navigation and visited
	 * forms.
	 */
	protected FlowFormMap map = null;
	
	/**
	 * Copy of the definition made by renderForm, so form processing never alters flowDefDoc.
	 */
	protected Document renderedDoc = null;
	
	/**
	 * First PAGE of the rendered form inside renderedDoc; validateVariables reads the form's
	 * variables from here, so renderForm must have run for the current form first.
	 */
	protected Element renderedDocFormElem = null;
	
	/**
	 * Definition XML of the version loaded by createCS or readCS; searched for VARIABLES,
	 * DOCFORMSUITE and TRIGGER elements.
	 */
	protected Document flowDefDoc = null;
	
	/**
	 * Set only by createCS.
	 */
	protected int flowId;
	
	/**
	 * First DOCFORMSUITE element of flowDefDoc, set in initialiseCS; form lookups and
	 * DOCUMENT_LINK scanning start here.
	 */
	protected Element docFormSuiteElem = null;
	
	/**
	 * Set by initialiseVariablesInFlow, so only in create mode.
	 */
	protected Element varsElem = null;
	
	/**
	 * CONTEXT element whose CONTEXTID is FlowDefinition, also set only in create mode.
	 */
	protected Element flowCtxElem = null;
	
	/**
	 * Passed to email generation and to every trigger method.
	 */
	protected String webapp = null;
	
	/**
	 * "create" or "edit", set at the start of createCS and editCS; initialiseCS picks its
	 * initialisation branch from it, and readCS leaves it unchanged.
	 */
	protected String mode = null;
	
	protected boolean renderWarning = false;
	
	/**
	 * Stored by setErrors; isWarningOnly inspects it.
	 */
	protected Collection errors = null;
	
	protected Log _log;
        protected Configuration _cfg;

	/**
	 * Level passed to every routine log write, read once from configuration at construction.
	 */
	private int logLevel;

	/**
	 * The log level property must parse as a decimal integer, or getLogLevel throws
	 * NumberFormatException and construction fails.
	 */
	public ProcessFlowEngine(Log log, Configuration cfg) {
		_log = log;
		_cfg = cfg;
		this.logLevel = getLogLevel();
		
	}
	
	public String toString() {
		return "csid: " + this.csid + " webapp: " + this.webapp;
	}

	public FlowFormMap getFlowFormMap() {
		return (this.map);
	}
	
	public HashMap getVarCtxs() {
		return this.varCtxs;
	}

	public int getCsId() {
		return this.csid;
	}

	public int getFlowId() {
		return this.flowId;
	}

	public boolean isRenderWarning() {
		return renderWarning;
	}
	
	public void setRenderWarning(boolean rw) {
		this.renderWarning = rw;
	}
	
	public Collection getErrors() {
		return this.errors;
	}
	
	public void setErrors(Collection e) {
		this.errors = e;
	}

	/**
	 * Creates a new instance of the flow's current definition version and loads its contexts. The
	 * four contexts are built in the same order as readCS, each added to varCtxs before its
	 * read(); later contexts are given the same map, which by then holds the earlier ones.
	 */
	public void createCS(String newTitle, int flowId, String ownerId, CoreConfigDS coreCfg) throws Exception {
		this.mode = "create";
		this.flowId = flowId;
		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
		Connection con = null;
		Statement stmt = null;
		try {
			this.varCtxs = new HashMap();
			FunctionManager fm = new FunctionManager(_log);
			this.fh = new FormulaHandler(varCtxs, _log, fm);
			
			FlowDefinition fd = new FlowDefinition(this._log, this._cfg);
			// Looks up the definition version current at this moment; a versionID of 0 means no
			// version applies, and the instance is never created.
			FlowDefinitionVariables fdv = fd.findByDate(flowId, new Date(System.currentTimeMillis()));

			if (fdv.versionID == 0) {
				throw new Exception("No current version of flow: " + flowId + ", " + fdv.flowTitle);
			}

			FlowInstance fi = new FlowInstance(this._log, this._cfg);
			// The new instance ID becomes csid before any context is built, since the FlowInstance
			// and FlowDefinition contexts and the audit row are keyed by it.
			int fiID = fi.create(ownerId, fdv.versionID, newTitle);
			this.csid = fiID;
			
			FlowInstanceContext csCtx = new FlowInstanceContext(fh, fiID, varCtxs, _cfg, _log);
			varCtxs.put("FlowInstance", csCtx);		
			VariableContext varCtx = csCtx;
			varCtx.read();
			
			this.flowDefDoc = fd.getFlowDoc();
			
			SystemContext sysCtx = new SystemContext(fh, varCtxs, this._cfg, this._log);
			varCtxs.put("System", sysCtx);
			varCtx = sysCtx;
			varCtx.read();
			
			FlowDefinitionContext flowCtx = new FlowDefinitionContext(fh, fiID, fd.getFlowDoc(), varCtxs, _log, _cfg);
			varCtxs.put("FlowDefinition", flowCtx);		
			varCtx = flowCtx;
			varCtx.read();
			FlowInfoContext infoCtx = new FlowInfoContext(fh, fd, varCtxs, _cfg, _log);
			varCtxs.put("FlowInfo", infoCtx);
			infoCtx.read();

			// Debug dump of every context's contents, only when the log is at debug for this
			// level.
			if (_log.isDebug(logLevel)) {
				Iterator itr = varCtxs.values().iterator();
				while (itr.hasNext()) {
					VariableContext debugVarCtx = (VariableContext)itr.next();
					StringBuffer out = debugVarCtx.showContents();
					_log.write(logLevel, out.toString());
				}
			}
			// Audited before initialiseCS, so the NEW row is written even if initialisation later
			// throws.
			writeUsageAudit(ownerId, FlowConstants.USAGE_AUDIT_ACTION_NEW);
            // Runs the create branch of initialiseCS, because mode was set to "create" above.
            this.initialiseCS(coreCfg);
		}
		catch (Exception e) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.createCS() exception: ");
			_log.printStackTrace(e);
			throw e;
		}
		finally {
			cm.closeStatement(stmt);
			cm.freeConnection(con);
		}
	}
	
	/**
	 * Reopens an existing instance for editing: loads it, stamps LastModified with the current
	 * time and sets Status to editable, persists that, audits, removes existing outputs and
	 * emails, then runs the edit branch of initialiseCS.
	 */
	public void editCS(int csid, String editingOwnerID, CoreConfigDS coreCfg) throws Exception {
		this.mode = "edit";
		try {
			this.csid = csid;

			this.readCS(csid, editingOwnerID);
						
			// Fetched after readCS, because readCS replaces varCtxs and this must be the newly
			// read FlowInstance context.
			VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowInstance");
			Variable lastMod = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "LastModified"));
			// LastModified is stored as a string formatted with the constant date pattern, not as
			// a Date.
			SimpleDateFormat sdf = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR_ALT1);
			String lastModStr = sdf.format(new Date(System.currentTimeMillis()));
			lastMod.setValue(lastModStr);

			Variable status = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
			status.setValue(String.valueOf(FlowConstants.CS_STATUS_EDITABLE));

			// A single write persists both LastModified and Status.
			varCtx.write();
			writeUsageAudit(editingOwnerID, FlowConstants.USAGE_AUDIT_ACTION_EDIT);
			// Always true in this class, so each edit deletes every stored output document of the
			// instance and its emails before reinitialising.
			if (isDeleteDocsOnEdit()) {
			
				FlowInstanceOutput fio = new FlowInstanceOutput(_log, _cfg);
				fio.deleteAllForCS(csid);
				
				GenerateFlowEmails gfe = new GenerateFlowEmails();
				gfe.deleteCSEmails(csid, true, this._cfg, this._log);
			}

			this.initialiseCS(coreCfg);
		}
		catch (Exception e) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.editCS() exception: ");
			_log.printStackTrace(e);
			throw e;
		}

	}
	
	/**
	 * Marks the instance finalised and persists that before generating documents, because
	 * generateDocs and triggerCodeOutputs read the Status variable: finalised gives document type
	 * 7 and runs finalised-stage triggers instead of draft-stage ones.
	 */
	public void finaliseCS(CoreConfigDS coreCfg) throws Exception {
		try {
			InitialContext ic = new InitialContext();

			VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowInstance");
			Variable status = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
			status.setValue(String.valueOf(FlowConstants.CS_STATUS_FINALISED));
			varCtx.write();
			// The instance's own OwnerID variable supplies the user for both the audit row and
			// output generation.
			Variable editingOwnerId = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "OwnerID"));
			writeUsageAudit(editingOwnerId.getValue(), FlowConstants.USAGE_AUDIT_ACTION_FINALISE);
			generateDocs(editingOwnerId.getValue(), coreCfg);
			ic.close();
		}
		catch (Exception e) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.finaliseCS() exception: ");
			_log.printStackTrace(e);
			throw e;
		}
		
	}
	
	/**
	 * Sets Status to complete rather than finalised, so generateDocs takes its non-finalised path:
	 * document type 5, a RECEIVED_OUTPUTS audit row and draft-stage triggers.
	 */
	public void draftCS(CoreConfigDS coreCfg) throws Exception {
		try {
			VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowInstance");
			Variable status = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
			status.setValue(String.valueOf(FlowConstants.CS_STATUS_COMPLETE));
			varCtx.write();
			Variable ownerID = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "OwnerID"));
			generateDocs(ownerID.getValue(), coreCfg);
		}
		catch (Exception e) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.draftCS() exception: ");
			_log.printStackTrace(e);
			throw e;
		}
		
	}

	/**
	 * Parses the stored status string as an int, for example "3" gives 3; a non-numeric value
	 * throws NumberFormatException.
	 */
	public int getCSStatus() throws Exception {
		
		Variable status = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));

		String statusStr = status.getValue();
		int statusInt = (new Integer(statusStr)).intValue();
		return statusInt;
	}
	
	/**
	 * The new status is written to the store at once, not just set in memory.
	 */
	public void setCSStatus(int reqdStatus) throws Exception {
		VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowInstance");
		Variable status = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
		status.setValue(String.valueOf(reqdStatus));
		varCtx.write();
	}

	public void setCSComplete() throws Exception {
		VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowInstance");
		Variable status = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
		status.setValue(String.valueOf(FlowConstants.CS_STATUS_COMPLETE));
		varCtx.write();
	}

	/**
	 * Loads an existing instance into a new context map, in the same order as createCS. It leaves
	 * mode unchanged and doesn't call initialiseCS, so map and docFormSuiteElem stay as they were.
	 */
	public void readCS(int csid, String editingOwnerID) throws Exception {
		this.csid = csid;
		
		this.varCtxs = new HashMap();
		FunctionManager fm = new FunctionManager(_log);
		this.fh = new FormulaHandler(varCtxs, _log, fm);
		
		FlowInstanceContext csCtx = new FlowInstanceContext(fh, csid, varCtxs, _cfg, _log);
		varCtxs.put("FlowInstance", csCtx);		
		VariableContext varCtx = csCtx;
		varCtx.read();
		
		FlowInstance fi = new FlowInstance(this._log, this._cfg);
		// Loaded only for its flow ID; the definition read below is whichever version is current
		// now for that flow.
		FlowInstanceVariables fiv = fi.load(csid);

		FlowDefinition fd = new FlowDefinition(this._log, this._cfg);
		fd.findByDate(fiv.flowID, new Date(System.currentTimeMillis()));
		this.flowDefDoc = fd.getFlowDoc();
		
		SystemContext sysCtx = new SystemContext(fh, varCtxs, this._cfg, this._log);
		varCtxs.put("System", sysCtx);
		varCtx = sysCtx;
		varCtx.read();
		
		FlowDefinitionContext flowCtx = new FlowDefinitionContext(fh, csid, fd.getFlowDoc(), varCtxs, _log, _cfg);
		varCtxs.put("FlowDefinition", flowCtx);		
		varCtx = flowCtx;
		varCtx.read();
		FlowInfoContext infoCtx = new FlowInfoContext(fh, fd, varCtxs, _cfg, _log);
		varCtxs.put("FlowInfo", infoCtx);
		infoCtx.read();
		
		if (_log.isDebug(logLevel)) {
			Iterator itr = varCtxs.values().iterator();
			while (itr.hasNext()) {
				VariableContext debugVarCtx = (VariableContext)itr.next();
				StringBuffer out = debugVarCtx.showContents();
				this._log.write(logLevel, out.toString());
			}
		}
	}

	/**
	 * Renders the current form into formDoc as a DOCFORM element holding the processed page, the
	 * map's XML for the form, a VALUES list and a PICKERS list, and returns the field that should
	 * get focus. The current form must match a DOCFORM with a PAGE, or the page lookup returns
	 * null and the copy step fails.
	 */
	public String renderForm(Document formDoc, CoreConfigDS coreCfg) throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.renderForm: " + this.map.getCurrentFormID());
		this._log.write(logLevel, "ProcessFlowEngine.renderForm, map: " + this.map);

		Element currFormElem = this.findDocFormElement(this.map.getCurrentFormID());
		DocumentImpl newDoc = new DocumentImpl();
		// Copies the definition's first node into a new document, then finds the page again inside
		// the copy, so processDocForm mutates the copy and flowDefDoc stays unchanged for later
		// renders.
		newDoc.appendChild(newDoc.importNode(currFormElem.getOwnerDocument().getFirstChild(), true));
		currFormElem = this.findDocFormElementInNewDoc(this.map.getCurrentFormID(), newDoc);
		DocFormElementProcessor dfe = ProcessFlowHelper.processDocForm(this.varCtxs, currFormElem, this._cfg, this._log, coreCfg);
		this.renderedDoc = newDoc;
		this.renderedDocFormElem = currFormElem;
		Element rootEl = formDoc.getDocumentElement();
		Element nextEl = formDoc.createElement("DOCFORM");
		rootEl.appendChild(nextEl);
		nextEl.appendChild(formDoc.importNode(currFormElem, true));
		nextEl.appendChild(this.map.getXMLForForm(formDoc, csid));
		Element valuesElem = formDoc.createElement("VALUES");
		nextEl.appendChild(valuesElem);
		HashMap values = dfe.getValuesElems();
		Set entries = values.entrySet();
		Iterator itr = entries.iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry)itr.next();
			String name = (String)entry.getKey();
			String value = (String)entry.getValue();
			// Carriage returns are removed from each value, so "a\r\nb" is sent as "a\nb".
			value = FlowUtils.replaceEx(value, "\r", "");
			Element valueElem = formDoc.createElement("VALUE");
			valuesElem.appendChild(valueElem);
			valueElem.setAttribute("name", name);
			valueElem.setAttribute("val", value);
		}
		Element pickersElem = formDoc.createElement("PICKERS");
		nextEl.appendChild(pickersElem);
		// Each picker is a variable that gets a Calendar entry naming its context and variable.
		Iterator itr2 = dfe.getPickerElems().iterator();
		while (itr2.hasNext()) {
			Variable var = (Variable)itr2.next();
			Element pickerElem = formDoc.createElement("PICKER");
			pickersElem.appendChild(pickerElem);
			pickerElem.setAttribute("TYPE", "Calendar");
			pickerElem.setAttribute("VARCONTEXT", var.getContext().getName());
			pickerElem.setAttribute("VARNAME", var.getName());
		}
		return dfe.getFormFocus();
	}
	
	/**
	 * Validates submitted values for the variables on the rendered form in three passes, each
	 * returning as soon as it finds errors. Mandatory and type checks use the raw input; then the
	 * input is stored and validation conditions are evaluated; then warnings are checked. Form
	 * keys are bare variable names.
	 */
	public Collection validateVariables(HashMap formVariables, CoreConfigDS coreCfg) throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.validateVariables(): " + this.map.getCurrentFormID());
		ArrayList errors = new ArrayList();

		Element currFormElem = this.findDocFormElement(this.map.getCurrentFormID());
		// Reads variables from renderedDocFormElem, so renderForm must have rendered the same
		// form.
		ArrayList variablesOnForm = ProcessFlowHelper.findVariablesOnForm(this.renderedDocFormElem, false, coreCfg);
	
		for (int v = 0; v < variablesOnForm.size(); v++) {
			VariableReference varRef = (VariableReference)variablesOnForm.get(v);
			Variable var = ProcessFlowHelper.findVariable(this.varCtxs, varRef);
			this._log.write(logLevel, "mandatory & type checks for " + varRef.toString());
			String userInput = (String)formVariables.get(var.getName());
			if (var.isMandatory()) {
				this._log.write(logLevel, varRef.toString() + " isMandatory, value entered: " + userInput);
				// A blank mandatory value gets the variable's own message, or "<name> must be
				// entered", for example "Total must be entered".
				if (userInput == null || userInput.equals("")) {
					ValidationError ve = new ValidationError();
					ve.var = var;
					ve.value = userInput;
					ve.type = "error";
					String errMsg = var.getErrorMessage();
					if (errMsg != null) {
						ve.errMsg = errMsg;
					}
					else {
						ve.errMsg = var.getName() + " must be entered";
					}
					errors.add(ve);
				}
			}

			// The type check runs only on non-empty input, so a variable gets at most one error in
			// this pass: mandatory for blank, type for filled.
			if (userInput != null && !userInput.equals("")) {
				// Type check
				this._log.write(logLevel, varRef.toString() + " isTypeCheckReqd, value entered: " + userInput);
				if (!var.performTypeCheck(userInput)) {
					ValidationError ve = new ValidationError();
					ve.var = var;
					ve.value = userInput;
					ve.type = "error";
					String errMsg = var.getErrorMessage();
					if (errMsg != null) {
						ve.errMsg = errMsg;
					}
					else {
						ve.errMsg = var.getName() + " must be " + var.getTypeValidationMessage();
					}
					errors.add(ve);
				}
			}
		}

		// Any mandatory or type error returns here, before anything is stored.
		if (errors.size() > 0) {
			return errors;
		}

		// Now set the firm values
		this.updateVariables(formVariables);
		
		// Now consider validations (can rely on all variables having been set at this point)
		for (int v = 0; v < variablesOnForm.size(); v++) {
			VariableReference varRef = (VariableReference)variablesOnForm.get(v);
			Variable var = ProcessFlowHelper.findVariable(this.varCtxs, varRef);
			String userInput = (String)formVariables.get(var.getName());
			VariableReference validationRef = var.getValidationVar();
			String errorMsg = var.getErrorMessage();
			// A validation condition is checked only when the variable has both a validation
			// variable and an error message; the condition variable evaluating false gives the
			// error.
			if (validationRef != null && errorMsg != null) {
				
				Variable validationVar = ProcessFlowHelper.findVariable(this.varCtxs, validationRef);
				
				this._log.write(this.logLevel, "Checking validation condition: " + validationRef.toString());
				if (!validationVar.evaluate()) {
					ValidationError ve = new ValidationError();
					ve.var = var;
					ve.value = userInput;
					ve.type = "error";
					ve.errMsg = errorMsg;
					errors.add(ve);
				}
			}
		}

		// Validation errors return here, so a warning list is produced only when there are no
		// errors.
		if (errors.size() > 0) {
			return errors;
		}
		
		// Now consider warnings (can rely on all variables having been set at this point)
		for (int v = 0; v < variablesOnForm.size(); v++) {
			VariableReference varRef = (VariableReference)variablesOnForm.get(v);
			Variable var = ProcessFlowHelper.findVariable(this.varCtxs, varRef);
			String userInput = (String)formVariables.get(var.getName());
			VariableReference warnRef = var.getWarnVar();
			String warnMsg = var.getWarningMessage();
			if (warnRef != null && warnMsg != null) {
				
				Variable warnVar = ProcessFlowHelper.findVariable(this.varCtxs, warnRef);
				
				this._log.write(this.logLevel, "Checking warning condition: " + warnRef.toString());
				// A warning is raised only if the variable hasn't already given one and its
				// warning condition evaluates false; these entries are typed "warning".
				if (!var.hasWarningBeenGiven() && !warnVar.evaluate()) {
					ValidationError ve = new ValidationError();
					ve.var = var;
					ve.value = userInput;
					ve.type = "warning";
					ve.errMsg = warnMsg;
					errors.add(ve);
				}
			}
		}
		return errors;
	}

	/**
	 * Stores each submitted value as both firm value and current value on the FlowDefinition
	 * variable of the same name; every key must name a variable of that context. With a null map
	 * it instead writes the FlowDefinition context to the store.
	 */
	public void updateVariables(HashMap formVariables) throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.updateVariables");
		VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowDefinition");
		if (formVariables != null) {
			Set entries = formVariables.entrySet();
			Iterator itr = entries.iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				String formVarName = (String)entry.getKey();
				String formVarValue = (String)entry.getValue();

				this._log.write(logLevel, "setting " + formVarName + " to: " + formVarValue);

				// Every U+00C2 character is removed from the value before it is stored.
				if (formVarValue != null && formVarValue.indexOf("\u00c2") != -1) {
					formVarValue = FlowUtils.replaceEx(formVarValue, "\u00c2", "");
				}
				Variable var = varCtx.getVariable(formVarName);
				var.setFirmValue(formVarValue);
				// The second argument is passed as true for every form value.
				var.setValue(formVarValue, true);
			}
		}
		else {
			varCtx.write();
		}
	}

	/**
	 * Generates the instance's documents and emails. Triggers run at three points: stage "aa"
	 * before anything, "mm" after documents with their output, "zz" after emails. Document IDs
	 * come from DOCUMENT_LINK elements, plus an optional summary document built from the visited
	 * forms.
	 */
	public void generateDocs(String ownerID, CoreConfigDS coreCfg) throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.generateDocs()");
		triggerCodeOutputs(null, "aa");
		ArrayList docsToGenerate = new ArrayList();

		NodeList nl = this.docFormSuiteElem.getElementsByTagName("DOCUMENT_LINK");		
		for (int n = 0; n < nl.getLength(); n++) {
			Element nthElem = (Element)nl.item(n);
			String condition = nthElem.getAttribute("CONDITION");
			// A link with no CONDITION attribute is always generated; otherwise its CONDITION is
			// read as a variable reference and the link is used only when that variable evaluates
			// true.
			if (condition != null && !condition.equals("")) {
				VariableReference varRef = new VariableReference(condition);
				Variable var = ProcessFlowHelper.findVariable(this.varCtxs, varRef);
				// A condition naming no variable of the contexts is false
				if (var != null && var.evaluate()) {
					docsToGenerate.add(nthElem.getAttribute("ID"));
				}
			}
			else {
				docsToGenerate.add(nthElem.getAttribute("ID"));
			}
		}
		int docTypes = 0;
		Variable csStatus = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
		if (csStatus == null) {
			throw new Exception("ProcessFlowEngine.generateDocs- No status found in FlowInstance context");
		}

		// Finalised instances get document type 7; any other status gets 5 and a RECEIVED_OUTPUTS
		// audit row.
		if (csStatus.getValue().equals(String.valueOf(FlowConstants.CS_STATUS_FINALISED))) {
			docTypes = 7;	
		}
		else {
			docTypes = 5;	
			this.writeUsageAudit(ownerID, FlowConstants.USAGE_AUDIT_ACTION_RECEIVED_OUTPUTS);
		}

		DocumentImpl newDoc = new DocumentImpl();
		// Documents are generated from a copy of the definition, so the summary DOCUMENT added
		// below never accumulates in flowDefDoc across repeated calls.
		newDoc.appendChild(newDoc.importNode(this.flowDefDoc.getFirstChild(), true));

		/**
		 * If a summary of variables is required, then we append the DOCFORM elements to the in-memory
		 * copy of the flow XML before generating the documents.
		 */
		boolean summary = (new Boolean(this._cfg.getProperty("generate.documents.summary"))).booleanValue();
		// The property is read as a Boolean, so only "true" in any case turns the summary on; a
		// missing value gives false.
		if (summary) {
			// A new FlowFormMap is built here only to list the visited forms; the forms are still
			// rendered through this.map.
			FlowFormMap mapCopy = new FlowFormMap(this.flowDefDoc, this.varCtxs, this._cfg, this._log);
			ArrayList vForms = mapCopy.getVisitedDocForms();

			if (vForms != null) {
				NodeList docFlowElems = newDoc.getElementsByTagName("DOCUMENTSUITE");
				Element docFlowElem = (Element)docFlowElems.item(0);
				Element doc = newDoc.createElement("DOCUMENT");
				doc.setAttribute("ID", this._cfg.getProperty("summary.document.id"));
				String xsl = this._cfg.getProperty("xsl.summary");
				Element gen = newDoc.createElement("GEN_HTML");
				gen.setAttribute("TEMPLATE", xsl);
				doc.appendChild(gen);
			

				// Scratch DOCUMENTSUITE document that collects one DOCFORM per visited form from
				// renderForm.
				DocumentImpl dummyDoc = new DocumentImpl();
				Element dummyRoot = dummyDoc.createElement("DOCUMENTSUITE");
				dummyDoc.appendChild(dummyRoot);

				String cForm = this.map.getCurrentFormID();
				Iterator it = vForms.iterator();
				// Each render replaces renderedDoc and renderedDocFormElem, so after this loop
				// they refer to the last visited form, while the map's current form ID is restored
				// below.
				while (it.hasNext()) {
					String nextForm = (String)it.next();
					this.map.setCurrentFormID(nextForm, true);
					this.renderForm(dummyDoc, coreCfg);
				}
				this.map.setCurrentFormID(cForm);

				this._log.write(logLevel, "ProcessFlowEngine.generateDocs map: ");
				this._log.write(logLevel, this.map.showMap().toString());
				
		        // Every rendered DOCFORM is imported into the summary DOCUMENT, which goes into
		        // the copy's first DOCUMENTSUITE and joins the generated IDs.
		        NodeList rForms = dummyRoot.getElementsByTagName("DOCFORM");
		        for (int i = 0; i < rForms.getLength(); i++) {
		        	doc.appendChild(newDoc.importNode(rForms.item(i), true));
		        }

		        docFlowElem.appendChild(doc);
		        docsToGenerate.add(this._cfg.getProperty("summary.document.id"));
		        
		        if (this._cfg.getProperty("debug.xml").equalsIgnoreCase("true")) {
					FlowUtils.debugXML(newDoc, this.getClass().getName(), this._cfg);
		        }
			}
		}
		GenDocsInput geni = new GenDocsInput(this.csid, this.varCtxs, newDoc, docsToGenerate, docTypes);
		GenerateFlowDocuments gfd = new GenerateFlowDocuments(this._log, this._cfg);
		GenDocsOutput gdo = gfd.generateDocuments(geni, coreCfg);
		triggerCodeOutputs(gdo, "mm");

		GenerateFlowEmails gfe = new GenerateFlowEmails();
		// Emails receive flowDefDoc, not the copy that holds the summary document.
		GenEmailsInput gei = new GenEmailsInput(this.csid, this.webapp, this.flowDefDoc, this.varCtxs, gdo);
		gfe.generateEmails(gei, this._cfg, this._log, coreCfg);
		triggerCodeOutputs(gdo, "zz");
	}

	/**
	 * Parses the logging property as an int, stores it in logLevel and returns it.
	 */
	protected int getLogLevel() {
		this.logLevel = (new Integer(this._cfg.getProperty("debug.com.flowbuilder.processflow.ProcessFlowEngine"))).intValue();
		return this.logLevel;
	}
	
	/**
	 * Prepares an instance whose contexts are loaded. Dependency maps are built first, since they
	 * need every context; then the form suite and map are set up. In create mode variables are
	 * initialised and written; in edit mode init clauses are applied again. Any other mode runs
	 * neither branch.
	 */
	public void initialiseCS(CoreConfigDS coreCfg) throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.initialiseCS");
		// Build the dependency Tree now that we've finished setting the variableCtxs
		this.buildVariableDependencyTrees();
		
		NodeList nl = this.flowDefDoc.getElementsByTagName("DOCFORMSUITE");
		
		if (nl == null) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.initialiseCS Error in constructor (1):");
			this._log.write(Log.ERROR, "No docFormSuite element defined! (1)");
			throw new Exception("No docFormSuite defined in flow! (1)");
		}
		else {
			// Only the first DOCFORMSUITE of the definition is used.
			this.docFormSuiteElem = (Element)nl.item(0);
		}

		// By this point, all the variables will exist and we can therefore create the FlowFormMap
		NodeList docFormNodes = this.docFormSuiteElem.getElementsByTagName("DOCFORM");
		
		this.map = new FlowFormMap(this.flowDefDoc, this.varCtxs, this._cfg, this._log);
		
		// Create mode: literal initialisations, then dependency re-evaluation for the
		// non-FlowDefinition contexts, then the map's reinitVars when there are forms, and finally
		// one write of the FlowDefinition context.
		if (this.mode != null && this.mode.equals("create")) {
			this.initialiseVariablesInFlow();
			this.reEvaluateStaticDependencies();
			
			this._log.write(logLevel, "ProcessFlowEngine.initialiseCS about to reinit vars");
			long timeMs = System.currentTimeMillis();
			if (this.map.hasForms()) {
				this.map.reinitVars(coreCfg);
			}
			VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowDefinition");
			varCtx.write();
			timeMs = System.currentTimeMillis() - timeMs;
			this._log.write(logLevel, "ProcessFlowEngine.initialiseCS after reinit vars, took " + timeMs + "ms");
		}

		// In edit mode, re-apply the initial values of variables that have an init clause
		if (this.mode != null && this.mode.equals("edit")) {
			// Only FlowDefinition variables with an init clause are touched; a literal init takes
			// precedence, and the init variable is used only when there is no literal.
			VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowDefinition");
			Iterator itr = varCtx.getCurrentVars().entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				Variable var = (Variable)entry.getValue();
				if (!var.hasInit()) {
					continue;
				}
				String initString = var.getInitLiteral();

				if (initString != null) {					
					MigratedDataCompatibility.initialiseCSInitString(initString, var);
					continue;
				}
				else {
					VariableReference initRef = var.getInitVariable();
					if (initRef != null) {
						Variable initVar = ProcessFlowHelper.findVariable(this.varCtxs, initRef);
						MigratedDataCompatibility.initialiseCSInitVar(initVar, var);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first PAGE of the first DOCFORM whose ID matches formId ignoring case, for
	 * example "page1" matches ID "PAGE1". It returns null when no form matches or the form has no
	 * PAGE, since item(0) of an empty list is null.
	 */
	protected Element findDocFormElement(String formId) throws Exception {
		NodeList docFormNodes = this.docFormSuiteElem.getElementsByTagName("DOCFORM");
		Element docFormElem = null;
		for (int m = 0; m < docFormNodes.getLength(); m++) {
			Element nthElem = (Element)docFormNodes.item(m);
			if (nthElem.getAttribute("ID").equalsIgnoreCase(formId)) {
				docFormElem = nthElem;
				break;
			}
		}
		if (docFormElem != null) {
			// Now look for the first PAGE
			NodeList nl = docFormElem.getElementsByTagName("PAGE");
			if (nl != null) {
				docFormElem = (Element)nl.item(0);
			}
		}
		return docFormElem;
	}

	/**
	 * Same lookup as findDocFormElement but inside the given document, starting from that
	 * document's own first DOCFORMSUITE, so the returned page belongs to the copy.
	 */
	protected Element findDocFormElementInNewDoc(String formId, Document doc) throws Exception {
		NodeList nl = doc.getElementsByTagName("DOCFORMSUITE");
		if (nl == null) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.findDocFormElement Error (1):");
			this._log.write(Log.ERROR, "No docFormSuite element defined! (1)");
			throw new Exception("No docFormSuite defined in flow! (1)");
		}

		Element docFormSuiteElemTemp = (Element)nl.item(0);
		NodeList docFormNodes = docFormSuiteElemTemp.getElementsByTagName("DOCFORM");
		Element docFormElem = null;
		for (int m = 0; m < docFormNodes.getLength(); m++) {
			Element nthElem = (Element)docFormNodes.item(m);
			if (nthElem.getAttribute("ID").equalsIgnoreCase(formId)) {
				docFormElem = nthElem;
				break;
			}
		}
		if (docFormElem != null) {
			// Now look for the first PAGE
			nl = docFormElem.getElementsByTagName("PAGE");
			if (nl != null) {
				docFormElem = (Element)nl.item(0);
			}
		}
		return docFormElem;
	}

	/**
	 * Applies LITERAL initialisations from the FlowDefinition CONTEXT of the first VARIABLES
	 * element. Each INITIALISATION's parent element must carry the VARNAME of its variable.
	 */
	protected void initialiseVariablesInFlow() throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.initialiseVariablesInFlow()");
		
		NodeList nl = this.flowDefDoc.getDocumentElement().getElementsByTagName("VARIABLES");

		// Throws when the definition has no VARIABLES element under its root.
		if (nl == null || (nl != null && nl.getLength() == 0)) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.initialiseVariablesInFlow() Cannot find VARIABLES element (2)");
			throw new Exception("Cannot find VARIABLES element (2)");
		}
		this.varsElem = (Element)nl.item(0);
		// Next get the Flow Definition context var definition
		nl = this.varsElem.getElementsByTagName("CONTEXT");

		if (nl != null) {
			for (int m = 0; m < nl.getLength(); m++) {
				Element ctxElem = (Element)nl.item(m);
				// The CONTEXTID match ignores case; the first match wins.
				if (ctxElem.getAttribute("CONTEXTID").equalsIgnoreCase("FlowDefinition")) {
					this.flowCtxElem = ctxElem;
					break;
				}
			}
		}

		if (this.flowCtxElem == null) {
			this._log.write(Log.ERROR, "ProcessFlowEngine.initialiseVariablesInFlow() Cannot find Flow Context (2a)");
			throw new Exception("Cannot find Flow Context (2a)");
		}
		
		nl = this.flowCtxElem.getElementsByTagName("INITIALISATION");

		if (nl != null) {
			// Literal initialisations are applied twice; the second pass re-evaluates
			for (int twice = 1; twice < 3; twice++) {
				// The first pass calls initialise with false and the second with true, over the
				// same elements in the same order.
				boolean reEval = false;
				if (twice == 2) {
					reEval = true;
				}
				for (int k = 0; k < nl.getLength(); k++) {
					Element nthElem = (Element)nl.item(k);
					
					Element nthVar = (Element)nthElem.getParentNode();
	
					String ctx = "FlowDefinition";
					String varName = nthVar.getAttribute("VARNAME");
	
					VariableReference varRef = new VariableReference(ctx, varName);
	
					if (nthElem.getAttribute("TYPE").equalsIgnoreCase("LITERAL")) {
						Variable var = ProcessFlowHelper.findVariable(this.varCtxs, varRef);
						Node nthElemChild = nthElem.getFirstChild();
						// Only a Text first child supplies the literal; an empty INITIALISATION
						// element is skipped.
						if (nthElemChild != null && (nthElemChild instanceof Text)) {
							Text textNode = (Text)nthElemChild;
							this._log.write(logLevel, "Initialising: " + varRef.toString() + " to: " + textNode.getData());
							var.initialise(textNode.getData(), reEval);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finds the VARIABLE element for a reference by VARNAME, ignoring case. FlowDefinition
	 * references use flowVarsElem when it's given; others search CONTEXT elements by CONTEXTID. It
	 * returns null when the context or variable is absent.
	 */
	protected Element findVariableElement(VariableReference varRef, Element varsElem, Element flowVarsElem) {
		this._log.write(logLevel, "ProcessFlowEngine.findVariableElement()");
		Element foundElem = null;
		Element elem = null;
		if (varRef.ctx.equalsIgnoreCase("FlowDefinition") && flowVarsElem != null) {
			elem = flowVarsElem;
		}
		else {
			NodeList nl = varsElem.getElementsByTagName("CONTEXT");
			if (nl != null) {
				for (int m = 0; m < nl.getLength(); m++) {
					Element ctxElem = (Element)nl.item(m);
					if (ctxElem.getAttribute("CONTEXTID").equalsIgnoreCase(varRef.ctx)) {
						elem = ctxElem;
						break;
					}
				}
			}
		}
		if (elem == null) {
			return null;
		}

		NodeList nl = elem.getElementsByTagName("VARIABLE");
		if (nl != null) {
			for (int k = 0; k < nl.getLength(); k++) {
				Element nthElem = (Element)nl.item(k);
				if (nthElem.getAttribute("VARNAME").equalsIgnoreCase(varRef.var)) {
					foundElem = nthElem;
					break;
				}
			}
		}

		return foundElem;
	}

	/**
	 * The audit row uses the current csid, so callers set csid first.
	 */
	protected void writeUsageAudit(String ownerID, int action) throws Exception {
		AuditLog al = new AuditLog(_log, _cfg);
		al.create(ownerID, this.csid, 0, action, "");
	}

	/**
	 * Records, for every variable with an init variable or an expression, which
	 * variables it depends on and which variables depend on it.
	 */
	protected void buildVariableDependencyTrees() throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.buildVariableDependencyTrees()");
		
		long timeMs = System.currentTimeMillis();
		
		// Context names are matched against expression tokens case-sensitively, since this is a
		// List of the map's keys.
		ArrayList contextNames = new ArrayList();
		Iterator ctxNamesItr = this.varCtxs.keySet().iterator();
		while (ctxNamesItr.hasNext()) {
			contextNames.add(ctxNamesItr.next());
		}
		
		// Iterate over all variables
		Iterator contextItr = this.varCtxs.entrySet().iterator();		
		while (contextItr.hasNext()) {
			Map.Entry contextEntry = (Map.Entry)contextItr.next();
			VariableContext varCtx = (VariableContext)contextEntry.getValue();
			HashMap currentVars = varCtx.getCurrentVars();

			Iterator variableItr = currentVars.entrySet().iterator();
			while (variableItr.hasNext()) {
				Map.Entry variableEntry = (Map.Entry)variableItr.next();
				Variable var = (Variable)variableEntry.getValue();

				// In each variable's init condition, we must 1) find all the variable contexts
				// in the expression to find out which vars are dependent on this var, and 2) find all the variable contexts
				// in the expression they belong to
				VariableReference initVar = var.getInitVariable();
				String expr = var.getExpr();
				if (expr == null && initVar == null) {
					continue;
				}
				
				// An init variable records two links: the init source's context maps the source
				// name to this variable in getDepMap, and this context maps this variable to the
				// source in getDepMap2. A missing source context throws.
				if (initVar != null) {
					VariableContext varCtxToUpdate = (VariableContext)this.varCtxs.get(initVar.ctx);
					if (varCtxToUpdate == null) {
						this._log.write(Log.ERROR, "ProcessFlowEngine.buildVariableDependencyTrees() error: cannot find variable context: " + initVar.ctx + " (init clause)");
						throw new Exception("ProcessFlowEngine.buildVariableDependencyTrees() error: cannot find variable context: " + initVar.ctx + " (init clause)");
					}
					addDependency(varCtxToUpdate.getDepMap(), initVar.var, new VariableReference(varCtx.getName(), var.getName()));
					addDependency(varCtx.getDepMap2(), var.getName(), new VariableReference(varCtxToUpdate.getName(), initVar.var));
				}
				
				if (expr != null) {
					// Every delimiter character is a separate token because the tokenizer returns
					// delimiters; tokensArray holds each as a one-character string, so operators,
					// dots and spaces are skipped.
					String tokens = "()., */+-=<>!&|";
					String[] tokensArray = new String[tokens.length()];
					for (int i = 0; i < tokens.length(); i++) {
						tokensArray[i] = tokens.substring(i, i+1);
					}
					StringTokenizer exprTokens = new StringTokenizer(expr, tokens, true);

					// When false, the outer loop reuses the context name found by the hyphen
					// lookahead instead of reading a new token.
					boolean consumeToken = true;
					String exprVarCtx = null;
					while (exprTokens.hasMoreTokens()) {
						if (consumeToken) {
							exprVarCtx = exprTokens.nextToken();
						}
						else {
							consumeToken = true;
						}
						
						boolean tokenIsOperator = false;
						for (int i = 0; i < tokensArray.length; i++) {
							if (exprVarCtx.equals(tokensArray[i])) {
								tokenIsOperator = true;
								break;
							}
						}
						if (tokenIsOperator) {
							continue;
						}

						// A context name should be followed by a '.'
						if (contextNames.contains(exprVarCtx)) {
							// A context name must be followed by "." and the variable name; any
							// other token ends scanning of this expression.
							String dot = exprTokens.nextToken();
							if (!dot.equals(".")) {
								break;
							}
							
							String exprVar = exprTokens.nextToken();
							if (exprVar == null) {
								break;
							}

							VariableContext varCtxToUpdate = (VariableContext)this.varCtxs.get(exprVarCtx);
							if (varCtxToUpdate == null) {
								this._log.write(Log.ERROR, "ProcessFlowEngine.buildVariableDependencyTrees() error: cannot find variable context: " + exprVarCtx);
								throw new Exception("ProcessFlowEngine.buildVariableDependencyTrees() error: cannot find variable context: " + exprVarCtx);
							}

							// Need to check forwards to cater for hyphenated variable names
							// So we'd check for ExpenseLimit, then ExpenseLimit-Cover, then ExpenseLimit-Cover-Query
							if (exprTokens.hasMoreTokens()) {
								// Looks ahead past "-" to join hyphenated names as long as the
								// joined name is a variable of that context. For example,
								// "FlowDefinition.ExpenseLimit-Cover" with ExpenseLimit-Cover
								// defined records ExpenseLimit-Cover. A non-hyphen token read here
								// is dropped.
								String minus = exprTokens.nextToken();
								if (minus.equals("-")) {
									while (exprTokens.hasMoreTokens()) {
										String possCtx = exprTokens.nextToken();
										if (contextNames.contains(possCtx)) {
											// False alarm - it's another context name
											exprVarCtx = possCtx;
											consumeToken = false;
											break;
										}

										String possVar = exprVar + "-" + possCtx;
										Variable vVar = varCtxToUpdate.getVariable(possVar);
										if (vVar != null) {
											exprVar = possVar;
											if (exprTokens.hasMoreTokens()) {
												minus = exprTokens.nextToken();
												if (minus.equals("-")) {
													continue;
												}
												else {
													// Not -, so exit
													break;
												}
											}
											else {
												// No tokens left - exit
												break;
											}
										}
										else {
											// Doesn't exist - exit
											break;
										}
									}
								}
							}
							// Example: Total with expression "FlowDefinition.Price *
							// FlowDefinition.Qty" adds Price and Qty entries pointing to Total in
							// FlowDefinition's getDepMap, and a Total entry listing Price and Qty
							// in its getDepMap2.
							this.addDependency(varCtxToUpdate.getDepMap(), exprVar, new VariableReference(varCtx.getName(), var.getName()));
							this.addDependency(varCtx.getDepMap2(), var.getName(), new VariableReference(varCtxToUpdate.getName(), exprVar));
						}					}
				}
			}
		}

		if (_log.isDebug(logLevel)) {
			_log.write(logLevel, this.showVariableDependencyTrees(false).toString());			
		}

		timeMs = System.currentTimeMillis() - timeMs;
		
		this._log.write(logLevel, "ProcessFlowEngine.buildVariableDependencyTrees() finished, took " + timeMs + "ms");
	}	
	
	/**
	 * Appends to the list for var, creating it on first use; duplicates are kept, so a variable
	 * referenced twice is listed twice.
	 */
	protected void addDependency(HashMap depMap, String var, VariableReference depVarRef) {
		ArrayList depVars = (ArrayList)depMap.get(var);
		if (depVars == null) {
			depVars = new ArrayList();
			depMap.put(var, depVars);
		}
		depVars.add(depVarRef);
	}
	
	public StringBuffer showVariableDependencyTrees(boolean showAsHTML) throws Exception {
		return this.showVariableDependencyTrees(showAsHTML, 0);
	}

	/**
	 * depNo 0 shows each context's getDepMap and 2 shows getDepMap2; any other value leaves depMap
	 * null. With showAsHTML each line is a table row; otherwise lines are separated by newlines.
	 */
	public StringBuffer showVariableDependencyTrees(boolean showAsHTML, int depNo) throws Exception {
		StringBuffer out = new StringBuffer();

		this._log.write(logLevel, "ProcessFlowEngine.buildVariableDependencyTrees()");

		// Iterate over all variables
		Iterator debugItr = this.varCtxs.entrySet().iterator();		
		while (debugItr.hasNext()) {
			Map.Entry contextEntry = (Map.Entry)debugItr.next();
			if (showAsHTML) {
				out.append("<tr><td>*********************</td></tr><tr><td>");
			}
			else {
				out.append("\n");
			}
			out.append("context: " + contextEntry.getKey());
			if (showAsHTML) {
				out.append("</td></tr><tr><td>*********************</td></tr>");
			}
			VariableContext varCtx = (VariableContext)contextEntry.getValue();
			HashMap depMap = null;
			switch (depNo) {
				case 0:
					depMap = varCtx.getDepMap();
					break;
				case 2:
					depMap = varCtx.getDepMap2();
					break;
			}

			Iterator debugItr2 = depMap.entrySet().iterator();		
			while (debugItr2.hasNext()) {
				Map.Entry depEntry = (Map.Entry)debugItr2.next();
				String var = (String)depEntry.getKey();
				ArrayList depVars = (ArrayList)depEntry.getValue();
				if (depVars == null) {
					if (showAsHTML) {
						out.append("<tr><td>");
					}
					else {
						out.append("\n");
					}
					out.append("variable: " + var + " - no entries");
					if (showAsHTML) {
						out.append("</td></tr>");
					}
					continue;
				}
				Iterator itr = depVars.iterator();
				if (showAsHTML) {
					out.append("<tr><td>");
				}
				else {
					out.append("\n");
				}
				out.append("variable: " + var + " -");
				if (showAsHTML) {
					out.append("</td></tr>");
				}
				while (itr.hasNext()) {
					VariableReference entryVar = (VariableReference)itr.next();
					if (showAsHTML) {
						out.append("<tr><td>");
					}
					else {
						out.append("\n");
					}
					out.append("           " + entryVar.toString());
					if (showAsHTML) {
						out.append("</td></tr>");
					}
				}
			}
		}
		return out;
	}
				
	
	/**
	 * Calls reEvaluateDependencies on every variable of every context except FlowDefinition,
	 * matched ignoring case.
	 */
	protected void reEvaluateStaticDependencies() throws Exception {
		this._log.write(logLevel, "ProcessFlowEngine.reEvaluateStaticDependencies()");	
		Iterator contextItr = this.varCtxs.entrySet().iterator();		
		while (contextItr.hasNext()) {
			Map.Entry contextEntry = (Map.Entry)contextItr.next();

			String contextName = (String)contextEntry.getKey();
			
			if (contextName.equalsIgnoreCase("FlowDefinition")) {
				continue;
			}
			
			VariableContext varCtx = (VariableContext)contextEntry.getValue();
			HashMap currentVars = varCtx.getCurrentVars();

			Iterator variableItr = currentVars.entrySet().iterator();
			while (variableItr.hasNext()) {
				Map.Entry variableEntry = (Map.Entry)variableItr.next();
				Variable var = (Variable)variableEntry.getValue();
				var.reEvaluateDependencies(var);							
			}
		}
	}
	
	/**
	 * Looks only at the first entry: validateVariables returns warnings only when there are no
	 * errors, so for its lists the first entry's type describes the whole list. It returns false
	 * for null, empty or a null first entry.
	 */
	public boolean isWarningOnly() {
		if (this.errors == null) {
			return false;
		}
		Iterator itr = this.errors.iterator();
		if (!itr.hasNext()) {
			return false;
		}
		ValidationError ve = (ValidationError)itr.next();
		if (ve == null) {
			return false;
		}
		if (ve.type.equalsIgnoreCase("warning")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Always true in this class; editCS consults it before deleting outputs and emails.
	 */
	protected boolean isDeleteDocsOnEdit() {
		return true;
	}

	public int getCSType() {
		return this.getCSTypeOfObj();
	}

	/**
	 * Returns 1 in this class; getCSType returns whatever this gives.
	 */
	protected int getCSTypeOfObj() {
		return 1;
	}

	public void buildDOM(Document doc) throws Exception {
		this.buildDOM(doc, false);
	}

	/**
	 * Sets the root attributes and adds a complexlink element whose children each carry one value,
	 * the last being the current form ID; the map must already exist.
	 */
	public void buildDOM(Document doc, boolean forceExpress) throws Exception {
		String formID = null;
		String servletURL = null;
	
		formID = this.getFlowFormMap().getCurrentFormID();
		servletURL = this.getDefaultServletName();
		Element rootEl = doc.getDocumentElement();
		rootEl.setAttribute("app", FlowConstants.XSL_XML_APP);
		rootEl.setAttribute("appsurl", this._cfg.getProperty("xml.appsurl"));
		rootEl.setAttribute("inst", FlowConstants.XSL_XML_DOCFORM_INST);
		rootEl.setAttribute("csid", String.valueOf(this.csid));
	
		Element elem = doc.createElement("complexlink");
		rootEl.appendChild(elem);
		elem.setAttribute("name", FlowConstants.XSL_XML_DOLINK0);
		elem.setAttribute("servleturl", servletURL);
		Element childElem = doc.createElement("comp");
		elem.appendChild(childElem);
		childElem.setAttribute("value", "BepDcsSubmit");
		childElem = doc.createElement("inst");
		elem.appendChild(childElem);
		childElem.setAttribute("value", "0");
		childElem = doc.createElement("app");
		elem.appendChild(childElem);
		childElem.setAttribute("value", FlowConstants.XSL_XML_APP);
		childElem = doc.createElement("ask.sno");
		elem.appendChild(childElem);
		childElem.setAttribute("value", "0");
		childElem = doc.createElement("ask.comp");
		elem.appendChild(childElem);
		childElem.setAttribute("value", "BepDcsProcess");
		childElem = doc.createElement("ask.type");
		elem.appendChild(childElem);
		childElem.setAttribute("value", "DocForm");
		childElem = doc.createElement("ask.sapp");
		elem.appendChild(childElem);
		childElem.setAttribute("value", FlowConstants.XSL_XML_APP);
		childElem = doc.createElement("ask.inst");
		elem.appendChild(childElem);
		childElem.setAttribute("value", "0");
		childElem = doc.createElement("ask.app");
		elem.appendChild(childElem);
		childElem.setAttribute("value", FlowConstants.XSL_XML_APP);
		childElem = doc.createElement("FormID");
		elem.appendChild(childElem);
		childElem.setAttribute("value", formID);
	}

	/**
	 * The field name gets the "FlowDefinition_" prefix, so "Total" becomes "FlowDefinition_Total",
	 * the same form collateErrors uses.
	 */
	public void setDOMFormFocus(Document doc, String formFocus) throws Exception {
		Element elem = doc.getDocumentElement();
		elem.setAttribute("focusField", "FlowDefinition_" + formFocus);
	}

	/**
	 * Persists the FlowInstance context right away; commonNextPage also stores a null form ID this
	 * way when the flow ends.
	 */
	public void updateCurrentForm(String page) throws Exception {
		Variable currentForm = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "CurrentFormID"));
		currentForm.setValue(page);
		VariableContext varCtx = (VariableContext)this.varCtxs.get("FlowInstance");
		varCtx.write();
	}

	/**
	 * Moves to the next form and stores its ID, even when it is null. With a next form it renders
	 * it into doc, sets focus and returns true; otherwise it marks the instance complete and
	 * returns false.
	 */
	public boolean commonNextPage(Document doc, CoreConfigDS coreCfg) throws Exception {
		String nextForm = this.map.nextForm();
		this.updateCurrentForm(nextForm);	
		if (nextForm != null) {
			String formFocus = renderForm(doc, coreCfg);
			this.setDOMFormFocus(doc, formFocus);
			return true;
		}
		else {
			this.setCSComplete();
			return false;
		}
	}

	/**
	 * Messages are joined with "|", so two errors give "A required|B must be number". Focus uses the
	 * field name, for example "FlowDefinition_Total". An empty collection appends nothing.
	 */
	public void collateErrors(Collection errors, StringBuffer errMsg, StringBuffer focus) {
		// populate errMsg and focus from errors	
		Iterator itr = errors.iterator();
		// The separator goes before every message after the first, so there is no trailing "|".
		int e = 0;
		while (itr.hasNext()) {
			ValidationError error = (ValidationError)itr.next();
			if (e == 0) {
				// Focus goes to the variable of the first error
				focus.append("FlowDefinition_" + error.var.getName());
			}
			else {
				errMsg.append("|");
			}
			errMsg.append(error.errMsg);
			e++;
		}
	}

	/**
	 * Puts errMsg into the first retnote element, creating one when there is none or replacing its
	 * first child's value. It also appends a reask element for each form variable; these are added
	 * on every call, never replaced.
	 */
	public void setError(Document doc, String errMsg, String formControl, HashMap formVariables) throws Exception {
		Element docElem = doc.getDocumentElement();
		// A null control leaves any existing focusField unchanged.
		if (formControl != null) {
			docElem.setAttribute("focusField", formControl);
		}
		NodeList nl = docElem.getElementsByTagName("retnote");
		if (nl.getLength() == 0) {
			Element retElem = doc.createElement("retnote");
			docElem.appendChild(retElem);
			retElem.setAttribute("app", FlowConstants.XSL_XML_APP);
			retElem.setAttribute("comp", "");
			retElem.setAttribute("inst", "");
			Text retText = doc.createTextNode(errMsg);
			retElem.appendChild(retText);
		}
		else {
			Node retNode = nl.item(0);
			Node retTextNode = retNode.getFirstChild();
			if (retTextNode == null) {
				Text retText = doc.createTextNode(errMsg);
				retNode.appendChild(retText);
			}
			else {
				retTextNode.setNodeValue(errMsg);
			}
		}
		
		// now add the form variables to reask
		Iterator itr = formVariables.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry nvPair = (Map.Entry)itr.next();
			String param = (String)nvPair.getKey();
	
			Element reaskElem = doc.createElement("reask");
			docElem.appendChild(reaskElem);
			reaskElem.setAttribute("name", param);
			reaskElem.setAttribute("value", (String)nvPair.getValue());
		}
	}

	protected String getDefaultServletName() {
		return "ProcessFlow";
	}
	
	/**
	 * Runs the TRIGGER elements of the definition that match the instance's draft or finalised
	 * state and the given generation stage. Each runs by reflection in the order found, and an
	 * exception from any of them propagates and stops the rest.
	 */
	protected void triggerCodeOutputs(GenDocsOutput gdo, String genStage) throws Exception {
		boolean draft = true;
		Variable csStatus = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference("FlowInstance", "Status"));
		if (csStatus == null) {
			throw new Exception("ProcessFlowEngine.triggerCodeOutputs- No status found in FlowInstance context");
		}

		if (csStatus.getValue().equals(String.valueOf(FlowConstants.CS_STATUS_FINALISED))) {
			draft = false;
		}

		NodeList nl = this.flowDefDoc.getElementsByTagName("TRIGGER");		
		for (int n = 0; n < nl.getLength(); n++) {
			Element nthElem = (Element)nl.item(n);
			String codeStage = nthElem.getAttribute("STAGE");
			// A STAGE other than both, draft or finalised is read as a variable reference whose
			// value supplies the stage; an unresolved reference skips the trigger, and a value
			// outside those three skips it too.
			if (!codeStage.equalsIgnoreCase("both") && !codeStage.equalsIgnoreCase("draft") && 
				!codeStage.equalsIgnoreCase("finalised")) {
	
				// it's a variable reference
				Variable stageVar = ProcessFlowHelper.findVariable(this.varCtxs, new VariableReference(codeStage));
				if (stageVar == null) {
					continue;
				}
				codeStage = stageVar.getValue();
			}
			if (codeStage.equalsIgnoreCase("both") || codeStage.equalsIgnoreCase("draft") || 
		        codeStage.equalsIgnoreCase("finalised")) {
				// Example: STAGE "finalised" runs only once the status is finalised, and "draft"
				// runs only before that.
				if (codeStage.equalsIgnoreCase("finalised") && draft) {
					continue;
				}
				if (codeStage.equalsIgnoreCase("draft") && !draft) {
					continue;
				}
				
				// Generate stage given in Trigger
				String triggerGenStage = nthElem.getAttribute("GEN_STAGE");
				if (triggerGenStage == null || triggerGenStage.equals("")) {
					// default is zz
					triggerGenStage = "zz";
				}
				
				// GEN_STAGE is compared ignoring case with the calling point, "aa", "mm" or "zz";
				// one left empty runs at "zz", after emails.
				if (triggerGenStage.equalsIgnoreCase(genStage)) {
					String className = nthElem.getAttribute("CODE");
					// CODE names a class with a public no-argument constructor, and METHOD a
					// public method taking HashMap, String and GenDocsOutput; each call gets a new
					// instance, the context map, webapp and the generation output, which is null
					// at stage "aa".
					Class classInst = Class.forName(className);
					Object obj = classInst.newInstance();
					Class [] paramTypes = new Class[3];
					paramTypes[0] = Class.forName("java.util.HashMap");
					paramTypes[1] = Class.forName("java.lang.String");
					paramTypes[2] = Class.forName("com.norrivex.datastructures.GenDocsOutput");
					Method method = classInst.getMethod(nthElem.getAttribute("METHOD"), paramTypes);
					method.invoke(obj, this.varCtxs, this.webapp, gdo);
				}
			}
		}
	}
}
