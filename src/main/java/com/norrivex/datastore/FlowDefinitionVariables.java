/*
 * Holds one flow definition with its version data, plus three name tables.
 */
package com.norrivex.datastore;

import com.norrivex.frameworks.FlowVariables;

import java.util.Date;

import org.w3c.dom.Document;

public class FlowDefinitionVariables extends FlowVariables {

	/**
	 * The three arrays are parallel by index: for example, index 4 pairs getValidFromDate with
	 * context name ValidFrom and type DATE. A new entry must go at the same position in all three.
	 */
	public static final String[] FLOW_ACCESSOR_METHODS = new String[] { "getFlowTitle", "getFlowID", "getFlowType", "getVersionID", "getValidFromDate",
			"getValidToDate", "getFlowExternalID" };

	public static final String[] FLOWINFO_CONTEXT_VARIABLES = new String[] { "Title", "FlowID", "Type", "VersionID", "ValidFrom", "ValidTo", "ExternalID" };

	public static final String[] FLOW_EJB_VARIABLE_TYPES = new String[] { "STRING", "NUMBER", "NUMBER", "NUMBER", "DATE", "DATE", "STRING" };

	public Date validFromDate;
	public Date validToDate;
	public Document flowDoc;
	public int flowID;
	public int flowType;
	public int versionID;
	public String flowExternalID;
	public String flowTitle;
	public String flowXML;
	public String flowName;

}
