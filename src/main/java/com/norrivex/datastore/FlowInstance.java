/*
 * Loads and creates flow instance rows, which are stored in fb_fds. One FlowInstanceVariables
 * instance holds the result and is what the getters read. load joins fb_fds with
 * fb_FlowDefinitionVersion on version id, so the flow id comes from the version table. create
 * calls p_flow_instance_insert and builds a fresh variables object from its result. Connections
 * come from ConnectionManager and are released in finally blocks. SQL errors are logged, then
 * rethrown as a plain Exception that carries only the message.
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

public class FlowInstance {

	/**
	 * Created in the constructor, so the getters return default values before load or create runs.
	 */
	private FlowInstanceVariables currentVars = null;

	private Log _log;
	private Configuration _cfg;

	private String link = "";

	public int getCSID() {
		return currentVars.cSID;
	}

	public String getOwnerID() {
		return currentVars.ownerID;
	}

	public int getFlowID() {
		return currentVars.flowID;
	}

	public int getVersionID() {
		return currentVars.versionID;
	}

	public String getTitle() {
		return currentVars.title;
	}

	public int getStatus() {
		return currentVars.status;
	}

	public Date getCreationDate() {
		return currentVars.creationDate;
	}

	public Date getLastModified() {
		return currentVars.lastModified;
	}

	public String getCurrentFormID() {
		return currentVars.currentFormID;
	}

	public FlowInstance(Log log, Configuration cfg) {
		currentVars = new FlowInstanceVariables();
		_cfg = cfg;
		_log = log;
	}

	public FlowInstanceVariables load(int pk) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;

		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);

		try {
			conn = cm.getConnection();

			// Because of the join, an instance whose versionID has no matching version row is
			// reported as not found. The column order must match setVars.
			ps = conn.prepareStatement("select a.CSID,a.OwnerID,b.FlowID,b.VersionID,"
					+ "a.Title,a.Status,a.CreationDate,a.LastModified,a.currentFormID from "
					+ "fb_fds a,fb_FlowDefinitionVersion b where a.CSID = ? and a.versionID = b.versionID");

			ps.setInt(1, pk);
			ResultSet rs = ps.executeQuery();

			if (!rs.next()) {
				throw new Exception("Entity not found");
			}

			setVars(rs, currentVars);
		} catch (SQLException e) {
			_log.write(Log.ERROR, "FlowInstance error: ");
			_log.printStackTrace(e);
			// Only the message is passed on, not the SQLException itself; its stack trace is
			// logged just above.
			throw new Exception(e.getMessage());
		} finally {
			cm.closeStatement(ps);
			cm.freeConnection(conn);
		}

		return currentVars;
	}

	public int create(String ownerID, int versionID, String title) throws Exception {
		Connection conn = null;
		CallableStatement cStmt = null;
		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
		int pk = 0;

		try {

			try {

				conn = cm.getConnection();

				cStmt = conn.prepareCall("{call p_flow_instance_insert(?,?,?)}");

				int f = 1;
				cStmt.setString(f++, ownerID);
				cStmt.setInt(f++, versionID);
				cStmt.setString(f++, title);

				// The procedure's result set must have csid, creationdate, lastmodified and status
				// columns, which are read by name below.
				ResultSet rs = cStmt.executeQuery();
				int cSID = 0;
				Date creationDate = null;
				Date lastModified = null;
				int status = 0;

				// If no row comes back, pk stays 0 and currentVars keeps its earlier values.
				if (rs.next()) {
					cSID = rs.getInt("csid");
					pk = cSID;
					java.sql.Date sqlDate1 = rs.getDate("creationdate");
					java.sql.Date sqlDate2 = rs.getDate("lastmodified");
					creationDate = new Date(sqlDate1.getTime());
					lastModified = new Date(sqlDate2.getTime());
					status = rs.getInt("status");

					// flowID is not set here, so getFlowID returns 0 after create until load runs.
					currentVars = new FlowInstanceVariables();
					currentVars.cSID = cSID;
					currentVars.ownerID = ownerID;
					currentVars.versionID = versionID;
					currentVars.title = title;
					currentVars.status = status;
					currentVars.creationDate = creationDate;
					currentVars.lastModified = lastModified;
					// A new instance starts with no current form.
					currentVars.currentFormID = null;
				}
			} catch (SQLException e) {
				_log.write(Log.ERROR, "FlowInstance error: ");
				_log.printStackTrace(e);
				throw new Exception(e.getMessage());
			}
		} finally {
			cm.closeStatement(cStmt);
			cm.freeConnection(conn);
		}

		// This is the csid of the new row, or 0 when the procedure returned no row.
		return pk;
	}

	private void setVars(ResultSet rs, FlowInstanceVariables vars) throws SQLException {
		int f = 1; // Counter so we don't have to keep track of the index in fields
		vars.cSID = rs.getInt(f++);
		vars.ownerID = rs.getString(f++);
		vars.flowID = rs.getInt(f++);
		vars.versionID = rs.getInt(f++);
		vars.title = rs.getString(f++);
		vars.status = rs.getInt(f++);
		// The java.sql.Date values are stored as they are, whereas create copies them into
		// java.util.Date objects.
		vars.creationDate = rs.getDate(f++);
		vars.lastModified = rs.getDate(f++);
		vars.currentFormID = rs.getString(f++);
	}
}
