package com.norrivex.datastore;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.Log;
import com.norrivex.utils.XMLHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads a flow definition and optionally one of its versions. The result lives in currentVars,
 * which is returned by reference from getCurrentVars and the find methods.
 */
public class FlowDefinition {

	private int logLevel = 0;
	private Log _log;
	private Configuration _cfg;
	private FlowDefinitionVariables currentVars = null;

	public int getFlowID() {
		return currentVars.flowID;
	}

	public int getFlowType() {
		return currentVars.flowType;
	}

	public int getVersionID() {
		return currentVars.versionID;
	}

	public Date getValidFromDate() {
		return currentVars.validFromDate;
	}

	public Date getValidToDate() {
		return currentVars.validToDate;
	}

	public String getFlowExternalID() {
		return currentVars.flowExternalID;
	}

	public String getFlowTitle() {
		return currentVars.flowTitle;
	}

	public String getFlowXML() {
		return currentVars.flowXML;
	}

	public FlowDefinition(Log log, Configuration cfg) {
		currentVars = new FlowDefinitionVariables();
		_cfg = cfg;
		_log = log;
	}

	public Document getFlowDoc() throws Exception {
		if (currentVars.flowDoc == null) {
			currentVars.flowDoc = XMLHandler.XMLtoDOM(currentVars.flowXML);
		}

		return currentVars.flowDoc;
	}

	public FlowDefinitionVariables getCurrentVars() {
		return currentVars;
	}

	/**
	 * A non-zero versionID selects the row by version alone and ignores flowID. A versionID of 0
	 * loads only the definition for flowID.
	 */
	public void load(int flowID, int versionID) throws Exception {
		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = cm.getConnection();

			if (versionID != 0) {
				// Find our flow definition and version data
				ps = conn.prepareStatement("select a.flowid, a.title, a.type, "
						+ "a.flowexternalid, b.versionid, b.validfrom, " + "b.validto, b.flowxml from fb_FlowDefinition a, fb_FlowDefinitionVersion b " + "where a.flowid = b.flowid and b.versionid = ?");
				ps.setInt(1, versionID);
				ResultSet rs = ps.executeQuery();

				if (!rs.next()) {
					throw new Exception("No such entity");
				}
				setVars(rs, currentVars, true);
			}
			// No version given: load the flow definition alone, without version data
			else {
				// The constant columns keep the same eight-column layout so setVars can read
				// either query. versionID reads as 0, and the dates and XML read as null.
				ps = conn.prepareStatement("select flowid, title, type, " + "flowexternalid, 0, NULL, NULL, NULL "
						+ "from fb_FlowDefinition where flowid = ?");
				ps.setInt(1, flowID);
				ResultSet rs = ps.executeQuery();

				if (!rs.next()) {
					throw new Exception("No such entity");
				}
				setVars(rs, currentVars, true);
			}
		} catch (SQLException e) {
			_log.write(logLevel, "FlowDefinition error: ");
			_log.printStackTrace(e);
			throw new Exception(e);
		} finally {
			cm.closeStatement(ps);
			cm.freeConnection(conn);
		}
	}

	/**
	 * Returns the version whose validity range covers date. If none does, the definition alone is
	 * returned with versionID 0. Throws "Object not found" when the flow id has no definition.
	 */
	public FlowDefinitionVariables findByDate(int flowID, Date date) throws Exception {
		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
		Connection conn = null;
		PreparedStatement ps = null;
		long sqlDate = date.getTime();

		try {
			conn = cm.getConnection();

			// Finds the version that is valid for the given date; a null validTo
			// date means the version is currently live. The unioned part only
			// returns a row when no such version exists, and then yields the flow
			// definition without version data.
			String sql = "select a.flowid, a.title, a.type, a.flowexternalid, b.versionid, b.validfrom, "
					+ "b.validto, b.flowxml from fb_FlowDefinition a, fb_FlowDefinitionVersion b " + "where a.flowid = b.flowid and a.flowid = " + flowID + " and "
					+ "((? between b.validfrom and b.validto) or (? >= b.validfrom and " + "b.validto is null)) union all select a.flowid, a.title, a.type, "
					+ "a.flowexternalid, 0, NULL, NULL, NULL " + "from fb_FlowDefinition a where a.flowid = " + flowID + " and not "
					+ "exists (select * from fb_FlowDefinition a, " + "fb_FlowDefinitionVersion b where a.flowid = b.flowid and a.flowid = " + flowID + " and "
					+ "((? between " + "b.validfrom and b.validto) or (? >= b.validfrom and b.validto is null)))";

			// Find our flow definition and version data
			ps = conn.prepareStatement(sql);

			_log.write(getLogLevel(_cfg), sql);

			// Placeholders 1 and 2 belong to the first select, and 3 and 4 to the not-exists
			// subquery. All must hold the same instant so the fallback row appears only when the
			// first select finds nothing.
			ps.setTimestamp(1, new Timestamp(sqlDate));
			ps.setTimestamp(2, new Timestamp(sqlDate));

			ps.setTimestamp(3, new Timestamp(sqlDate));
			ps.setTimestamp(4, new Timestamp(sqlDate));
			ResultSet rs = ps.executeQuery();

			// Overlapping validity ranges can return several rows, and only the first is used.
			if (!rs.next()) {
				throw new Exception("Object not found");
			}

			_log.write(getLogLevel(_cfg), "FlowDefinition: Found object - setting vars");

			setVars(rs, currentVars, true);

			return currentVars;

		} catch (SQLException e) {
			_log.write(Log.ERROR, "FlowEJBObject.ejbFindByDate error: ");
			_log.printStackTrace(e);
			throw new Exception(e);
		} finally {
			cm.closeStatement(ps);
			cm.freeConnection(conn);
		}
	}

	/**
	 * The external id is a string, not the numeric flow id.
	 */
	public FlowDefinitionVariables findByDateAndExternalId(String flowExternalID, Date date) throws Exception {
		ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
		Connection conn = null;
		PreparedStatement ps = null;
		long sqlDate = date.getTime();

		try {
			conn = cm.getConnection();

			// Same lookup as findByDate, restricted by the external id instead of
			// the flow id.
			String sql = "select a.flowid, a.title, a.type, a.flowexternalid, b.versionid, b.validfrom, "
					+ "b.validto, b.flowxml from fb_FlowDefinition a, fb_FlowDefinitionVersion b " + "where a.flowid = b.flowid and a.flowexternalid = ?"
					+ " and " + "((? between b.validfrom and b.validto) or (? >= b.validfrom and " + "b.validto is null)) union all select a.flowid, a.title, a.type, "
					+ "a.flowexternalid, 0, NULL, NULL, NULL " + "from fb_FlowDefinition a where a.flowexternalid = ?" + " and not "
					+ "exists (select * from fb_FlowDefinition a, " + "fb_FlowDefinitionVersion b where a.flowid = b.flowid and a.flowexternalid = ?"
					+ " and " + "((? between " + "b.validfrom and b.validto) or (? >= b.validfrom and b.validto is null)))";

			// Find our flow definition and version data
			ps = conn.prepareStatement(sql);

			// Placeholder order is the external id, two dates, then the external id twice
			// (fallback select and subquery), then two dates.
			ps.setString(1, flowExternalID);
			ps.setTimestamp(2, new Timestamp(sqlDate));
			ps.setTimestamp(3, new Timestamp(sqlDate));

			ps.setString(4, flowExternalID);
			ps.setString(5, flowExternalID);
			ps.setTimestamp(6, new Timestamp(sqlDate));
			ps.setTimestamp(7, new Timestamp(sqlDate));

			ResultSet rs = ps.executeQuery();

			if (!rs.next()) {
				throw new Exception("Object not found");
			}

			setVars(rs, currentVars, true);

			return currentVars;

		} catch (SQLException e) {
			_log.write(Log.ERROR, "FlowDefinition error: ");
			_log.printStackTrace(e);
			throw new Exception(e);
		} finally {
			cm.closeStatement(ps);
			cm.freeConnection(conn);
		}
	}

	// Reads the log level directly from the debug property in the Configuration object
	private int getLogLevel(Configuration cfg) {
		int logLevel = 0;

		// A missing or non-numeric property throws NumberFormatException.
		logLevel = new Integer(cfg.getProperty("debug.com.flowbuilder.datastore.FlowDefinition"));

		return logLevel;
	}

	/**
	 * Reads eight columns by position: flowid, title, type, externalid, versionid, validfrom,
	 * validto, flowxml. When parse is true, non-null XML is parsed into flowDoc.
	 */
	private void setVars(ResultSet rs, FlowDefinitionVariables vars, boolean parse) throws Exception {
		int f = 1; // Counter so we don't have to keep track of the index in fields

		vars.flowID = rs.getInt(f++);
		// Cleared first so the database title is used when no document supplies one, and no
		// document of an earlier row is kept.
		vars.flowTitle = null;
		vars.flowDoc = null;
		String title = rs.getString(f++);
		vars.flowType = rs.getInt(f++);
		vars.flowExternalID = rs.getString(f++);
		vars.versionID = rs.getInt(f++);

		java.sql.Date sqlDate = rs.getDate(f++);
		Date utilDate = null;
		// Null validity dates stay null instead of being converted.
		if (sqlDate != null) {
			utilDate = new Date(sqlDate.getTime());
		}
		vars.validFromDate = utilDate;

		sqlDate = rs.getDate(f++);
		if (sqlDate == null) {
			utilDate = null;
		} else {
			utilDate = new Date(sqlDate.getTime());
		}
		vars.validToDate = utilDate;

		vars.flowXML = rs.getString(f++);
		if (vars.flowXML != null && parse) {
			try {
				vars.flowDoc = XMLHandler.XMLtoDOM(vars.flowXML);
			} catch (Exception e) {
				throw new Exception(e);
			}
		}

		if (vars.flowDoc != null) {
			Element flowElem = vars.flowDoc.getDocumentElement();

			// DOM getAttribute returns an empty string, not null, when Title is absent; the
			// database title is used then.
			vars.flowTitle = flowElem.getAttribute("Title");
		}

		if (vars.flowTitle == null || vars.flowTitle.length() == 0) {
			vars.flowTitle = title;
		}
	}

}
