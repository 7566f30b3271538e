/*
 * Holds one audit log row, which AuditLog's load and create fill field by field.
 */
package com.norrivex.datastore;

import com.norrivex.frameworks.FlowVariables;

import java.util.Date;

public class AuditLogVariables extends FlowVariables {

	public int uAID;
	public String ownerID;
	public int fdsID1;
	public int fdsID2;
	public Date actionDate;
	public int actionType;
	public String comment;

}
