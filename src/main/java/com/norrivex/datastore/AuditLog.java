/*
 * Reads and inserts rows of the fb_auditlog table, using pooled connections from
 * ConnectionManager. One AuditLogVariables instance holds the current row: load fills it from a
 * select by uaid, and create calls p_audit_log_insert and replaces it with the inserted values.
 * The getters and setters only read or change that in-memory instance and write nothing to the
 * database. Each database method releases its statement and connection in a finally block, and
 * logs SQL errors before wrapping them in a plain Exception.
 */
package com.norrivex.datastore;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.Log;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class AuditLog {

	private Log _log;
	private Configuration _cfg;
	/**
	 * Created in the constructor, so the accessors work before any load; they return default
	 * values until load or create fills it.
	 */
	private AuditLogVariables currentVars = null;
	private String link = "";

	public int getUAID() {
		return currentVars.uAID;
	}

	public String getOwnerID() {
		return currentVars.ownerID;
	}

	public void setOwnerID(String ownerID) {
		currentVars.ownerID = ownerID;
	}

	public int getFDSID1() {
		return currentVars.fdsID1;
	}

	public void setFDSID1(int fdsID1) {
		currentVars.fdsID1 = fdsID1;
	}

	public int getFDSID2() {
		return currentVars.fdsID2;
	}

	public void setFDSID2(int fdsID2) {
		currentVars.fdsID2 = fdsID2;
	}

	public Date getActionDate() {
		return currentVars.actionDate;
	}

	public void setActionDate(Date actionDate) {
		currentVars.actionDate = actionDate;
	}

	public int getActionType() {
		return currentVars.actionType;
	}

	public void setActionType(int actionType) {
		currentVars.actionType = actionType;
	}

	public String getComment() {
		return currentVars.comment;
	}

	public void setComment(String comment) {
		currentVars.comment = comment;
	}

	public AuditLog(Log log, Configuration cfg) {
		currentVars = new AuditLogVariables();
		_log = log;
		_cfg = cfg;
	}

	public AuditLogVariables load(int uaID) throws Exception {

		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);

		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = cm.getConnection();

			// The column order must match the positional reads in setVars.
			ps = conn.prepareStatement("select uaid,ownerid,fdsid1,fdsid2,actiondate,actiontype, comment " + "from fb_auditlog where uaid = ?");
			ps.setInt(1, uaID);
			ResultSet rs = ps.executeQuery();

			// A missing uaid is reported with an Exception rather than by returning null.
			if (!rs.next()) {
				throw new Exception("No such entity");
			}

			// The instance returned here is the same one the accessors read, so the caller and
			// this object share it.
			setVars(rs, currentVars);

			return currentVars;

		} catch (SQLException e) {
			_log.write(Log.ERROR, "UsageAuditEJBObject.ejbLoad error: ");
			_log.printStackTrace(e);
			throw new Exception(e);
		} finally {
			cm.closeStatement(ps);
			cm.freeConnection(conn);
		}
	}

	public int create(String ownerID, int fdsID1, int fdsID2, int actionType, String comment) throws Exception {

		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
		Connection conn = null;
		CallableStatement cStmt = null;

		try {

			conn = cm.getConnection();

			// The procedure's result set must have uaid and actionDate columns, which are read by
			// name below.
			cStmt = conn.prepareCall("{call p_audit_log_insert(?,?,?,?,?)}");

			int f = 1;
			cStmt.setString(f++, ownerID);
			cStmt.setInt(f++, fdsID1);
			cStmt.setInt(f++, fdsID2);
			cStmt.setInt(f++, actionType);
			cStmt.setString(f++, comment);

			ResultSet rs = cStmt.executeQuery();
			int uAID = 0;

			// If the procedure returns no row, currentVars is left unchanged and its existing uAID
			// is returned, which is 0 for a fresh object.
			if (rs.next()) {
				uAID = rs.getInt("uaid");

				currentVars = new AuditLogVariables();

				currentVars.uAID = uAID;
				currentVars.ownerID = ownerID;
				currentVars.fdsID1 = fdsID1;
				currentVars.fdsID2 = fdsID2;
				// Only the id and date come from the returned row; every other field is taken from
				// the method's arguments.
				currentVars.actionDate = new Date(rs.getDate("actionDate").getTime());
				currentVars.actionType = actionType;
				currentVars.comment = comment;
			}
			return currentVars.uAID;
		} catch (SQLException e) {
			_log.write(Log.ERROR, "UsageAuditEJBObject.ejbCreate error: ");
			_log.printStackTrace(e);
			throw new Exception(e);
		} finally {
			cm.closeStatement(cStmt);
			cm.freeConnection(conn);
		}
	}

	private int getLogLevel(Configuration cfg) {
		// Use debug setting in properties file
		int logLevel = new Integer(cfg.getProperty("debug.com.flowbuilder.datastore.AuditLog"));
		return logLevel;
	}

	private void setVars(ResultSet rs, AuditLogVariables vars) throws SQLException {
		int f = 1; // Counter so we don't have to keep track of the index in
		// fields
		vars.uAID = rs.getInt(f++);
		vars.ownerID = rs.getString(f++);
		vars.fdsID1 = rs.getInt(f++);
		vars.fdsID2 = rs.getInt(f++);
		// The java.sql.Date is stored as is, because it is a subclass of java.util.Date; create
		// copies its date instead.
		vars.actionDate = rs.getDate(f++);
		vars.actionType = rs.getInt(f++);
		vars.comment = rs.getString(f++);
	}
}
