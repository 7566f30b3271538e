/*
 * Reads and writes rows of the fb_fdsoutput table, each holding a document's bytes, type, title
 * and keywords tied to a csID and keyed by a generated gdID. Every database method takes a pooled
 * connection from ConnectionManager and returns the statement and connection to it in its finally
 * block. create and load fill currentVars, which the getters and setters work on, and then copy it
 * into dbVars. findAllForCS instead returns fresh value objects and leaves both of those
 * untouched. SQLExceptions are logged and rethrown wrapped in a plain Exception.
 */
package com.norrivex.datastore;

import com.norrivex.frameworks.PagingControl;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

public class FlowInstanceOutput {
    /**
     * Level passed to the log by load; the other methods log at Log.ERROR instead.
     */
    private int logLevel = 0;
    private Log _log;
    private Configuration _cfg;
    /**
     * Working values read and changed by the getters and setters; create replaces this object and
     * load refills it.
     */
    private FlowInstanceOutputVariables currentVars = null;
    /**
     * Copy of currentVars as it stood after the last create or load; the setters never touch it.
     */
    private FlowInstanceOutputVariables dbVars = null;

    public FlowInstanceOutput(Log log, Configuration cfg) {
        currentVars = new FlowInstanceOutputVariables();
        dbVars = new FlowInstanceOutputVariables();
        _cfg = cfg;
        _log = log;
    }

    public int getGDID() {
        return currentVars.gdID;
    }

    public int getCSID() {
        return currentVars.csID;
    }

    public String getTitle() {
        return currentVars.title;
    }

    public String getDocType() {
        return currentVars.docType;
    }

    public String getKeywords() {
        return currentVars.keywords;
    }

    public byte[] getDoc() {
        return currentVars.doc;
    }

    public void setGDID(int gdID) {
        currentVars.gdID = gdID;
    }

    public void setCSID(int csID) {
        currentVars.csID = csID;
    }

    public void setTitle(String title) {
        currentVars.title = title;
    }

    public void setDocType(String docType) {
        currentVars.docType = docType;
    }

    public void setKeywords(String keywords) {
        currentVars.keywords = keywords;
    }

    public void setDoc(byte[] doc) {
        currentVars.doc = doc;
    }

    /**
     * Inserts one row and returns currentVars filled with the arguments and the new gdID. The id
     * is read with last_insert_id(), which reports the id generated on the same connection, so the
     * select must run on this connection before it goes back to the pool. If that select yields no
     * row, the object returned is the previous currentVars, unchanged.
     */
    public FlowInstanceOutputVariables create(int csID, String title, byte[] doc, String docType, String keywords)
            throws Exception {

        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = cm.getConnection();

            StringBuffer sql = new StringBuffer("Insert Into fb_fdsoutput ");
            sql.append("(csID, title, doc, docType, keywords) Values (?,?,?,?,?)");
            ps = con.prepareStatement(sql.toString());

            int f = 1;
            ps.setInt(f++, csID);
            ps.setString(f++, title);
            ps.setBytes(f++, doc);
            ps.setString(f++, docType);
            ps.setString(f++, keywords);

            ps.executeUpdate();

            sql = new StringBuffer("Select last_insert_id()  As scopeID");
            // The insert statement is closed here because the finally block only closes the
            // statement that ps refers to last.
            cm.closeStatement(ps);
            ps = con.prepareStatement(sql.toString());

            ResultSet rs = ps.executeQuery();

            int gdID = 0;
            if (rs.next()) {
                gdID = rs.getInt("scopeID");

                // Fresh objects mean nothing from an earlier create or load survives; e.g.
                // inserting csID 7 and getting id 42 leaves currentVars with gdID 42 and csID 7.
                currentVars = new FlowInstanceOutputVariables();
                dbVars = new FlowInstanceOutputVariables();

                currentVars.gdID = gdID;
                currentVars.csID = csID;
                currentVars.title = title;
                currentVars.doc = doc;
                currentVars.docType = docType;
                currentVars.keywords = keywords;

                setDBVars();
            }

            return currentVars;
        } catch (SQLException sqle) {
            _log.write(Log.ERROR, "FlowInstanceOutput error: ");
            _log.printStackTrace(sqle);

            // Only the message is carried over; the SQLException is not attached as the cause.
            throw new Exception(sqle.getMessage());
        } finally {
            cm.closeStatement(ps);
            cm.freeConnection(con);
        }
    }

    /**
     * Fills currentVars from the row whose gdID is pk and returns it. When no row matches,
     * currentVars is returned as it was, which for a new instance is an empty object with gdID 0.
     * The column order of this select must match the positions read by setVars.
     */
    public FlowInstanceOutputVariables load(int pk) throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = cm.getConnection();

            ps = con.prepareStatement("Select gdID, csId, title, doc, docType, keywords " +
                "From fb_fdsoutput Where gdID = ?");
            ps.setInt(1, pk);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                setVars(rs, currentVars);
                setDBVars();
            }

            return currentVars;
        } catch (SQLException sqle) {
            _log.write(logLevel, "FlowInstanceOutput error: ");
            _log.printStackTrace(sqle);

            throw new Exception(sqle);
        } finally {
            cm.closeStatement(ps);
            cm.freeConnection(con);
        }
    }

    /**
     * Deletes the row with gdID pk, and throws "No such entity" when nothing was deleted. That
     * exception is not an SQLException, so it bypasses the catch block, but the finally block
     * still releases the connection.
     */
    public void remove(int pk) throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = cm.getConnection();

            ps = con.prepareStatement("Delete From fb_fdsoutput Where gdID = ?");
            ps.setInt(1, pk);

            if (ps.executeUpdate() <= 0) {
                throw new Exception("No such entity");
            }
        } catch (SQLException sqle) {
            _log.write(Log.ERROR, "FlowInstanceOutput error");
            _log.printStackTrace(sqle);
            throw new Exception(sqle);
        } finally {
            cm.closeStatement(ps);
            cm.freeConnection(con);
        }
    }

    /**
     * Deletes every row for csID; deleting zero rows is not treated as an error here.
     */
    public void deleteAllForCS(int csID) throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        Connection con = null;
        PreparedStatement ps = null;

        try {
            con = cm.getConnection();

            ps = con.prepareStatement("Delete From fb_fdsoutput Where csID = ?");
            ps.setInt(1, csID);

            ps.executeUpdate();
        } catch (SQLException sqle) {
            _log.write(Log.ERROR, "FlowInstanceOutput error");
            _log.printStackTrace(sqle);
            throw new Exception(sqle);
        } finally {
            cm.closeStatement(ps);
            cm.freeConnection(con);
        }
    }

    /**
     * Returns a new FlowInstanceOutputVariables for each row with the given csID, or an empty list
     * if there are none. With a PagingControl, its key clause is appended after the where
     * condition and at most one page of rows is fetched. Without one, all matching rows come back.
     */
    public Collection findAllForCS(PagingControl pc, int csID) throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        Connection con = null;
        Statement ps = null;
        ArrayList ejbs = new ArrayList();

        try {
            con = cm.getConnection();

            ps = con.createStatement();

            StringBuffer sql = new StringBuffer("Select a.gdID, a.csID, a.title, a.doc, a.docType, a.keywords ");

            sql.append("From fb_fdsoutput a ");
            sql.append("Where a.csId = ");
            sql.append(csID);

            if (pc != null) {
                sql.append(pc.buildPagingKeyClause());
                ps.setMaxRows(pc.getPageSize());
            }

            ResultSet rs = ps.executeQuery(sql.toString());

            // Ends as the title of the last row read.
            String pagingKey = null;

            while (rs.next()) {
                FlowInstanceOutputVariables fiv = new FlowInstanceOutputVariables();
                setVars(rs, fiv);
                pagingKey = fiv.title;
                ejbs.add(fiv);
            }

            // The key is stored only for a full page: with page size 10, ten rows set it to the
            // tenth title, while seven rows leave the stored key as it was.
            if ((pc != null) && (ejbs.size() == pc.getPageSize())) {
                pc.setPagingKey(pagingKey);
            }

            // Clears the row cap before the statement is closed; this is reached only when the
            // query succeeds.
            ps.setMaxRows(0);
        } catch (SQLException e) {
            _log.write(Log.ERROR, "FlowInstanceOutput error: ");
            _log.printStackTrace(e);
            throw new Exception(e);
        } finally {
            cm.closeStatement(ps);
            cm.freeConnection(con);
        }

        return ejbs;
    }

    /**
     * Copies field by field; doc ends up as the same array object in both, not a copy.
     */
    private void setDBVars() {
        dbVars.gdID = currentVars.gdID;
        dbVars.csID = currentVars.csID;
        dbVars.docType = currentVars.docType;
        dbVars.keywords = currentVars.keywords;
        dbVars.doc = currentVars.doc;
        dbVars.title = currentVars.title;
    }

    /**
     * Reads by column position, so each select must list gdID, csID, title, doc, docType and
     * keywords in that order.
     */
    private void setVars(ResultSet rs, FlowInstanceOutputVariables vars) throws SQLException {
        int f = 1;
        vars.gdID = rs.getInt(f++);
        vars.csID = rs.getInt(f++);
        vars.title = rs.getString(f++);
        byte[] blobContent = rs.getBytes(f++);

        // An empty byte array is turned into null, so an empty document and an absent one both
        // read back as null.
        if (blobContent != null) {
            if (blobContent.length == 0) {
                blobContent = null;
            }
        } else {
            blobContent = null;
        }

        vars.doc = blobContent;
        vars.docType = rs.getString(f++);
        vars.keywords = rs.getString(f++);
    }
}
