/*
 * Exposes the fields of a FlowInstance record as variables for one csid. initialise creates a
 * variable for each name in CSINFO_CONTEXT_VARIABLES, typed by the entry at the same index in
 * CS_EJB_VARIABLE_TYPES. readContext loads the FlowInstance and fills each variable by calling,
 * through reflection, the getter named at the same index in CS_ACCESSOR_METHODS. writeContext
 * writes back only LastModified, CurrentFormID and Status, to fb_fds.
 */
package com.norrivex.variables;

import com.norrivex.datastore.FlowInstance;
import com.norrivex.datastore.FlowInstanceVariables;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.Log;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

public class FlowInstanceContext extends VariableContext {
    
    private static final String CONTEXT_NAME = "FlowInstance";
    private int csid;
    private Class fiClass = null;
    
    public FlowInstanceContext(FormulaHandler fh, int csid, HashMap varCtxs, Configuration cfg, Log log) throws Exception {
        super(fh, CONTEXT_NAME, varCtxs, cfg, log);
        this.csid = csid;
        // Resolved once, so that readContext can look getters up by name.
        fiClass = Class.forName("com.norrivex.datastore.FlowInstance");
        initialise(currentVars);
        createDepMap();
        createDepMap2();
    }
    
    protected void initialise(HashMap loadVars) throws Exception {
        // create a variable for each flow instance field
        String[] varNames = FlowInstanceVariables.CSINFO_CONTEXT_VARIABLES;
        String[] varTypes = FlowInstanceVariables.CS_EJB_VARIABLE_TYPES;        
        for (int i = 0; i < varNames.length; i++) {
            Variable var = createVariable(varNames[i], varTypes[i]);
            loadVars.put(varNames[i], var);
        }
    }
    
    protected void readContext(HashMap loadVars) throws Exception {
        try {
            FlowInstance fi = new FlowInstance(_log, _cfg);
            fi.load(csid);
            String[] varNames = FlowInstanceVariables.CSINFO_CONTEXT_VARIABLES;
            String[] ejbNames = FlowInstanceVariables.CS_ACCESSOR_METHODS;
            for (int i = 0; i < varNames.length; i++) {
                _log.write(logLevel, "FlowInstance.readContext(), accessing FlowInstance." + ejbNames[i] + " to set variable: " + varNames[i]);
                // The getters take no arguments, and null is passed as the empty parameter and
                // argument arrays.
                Method getterMethod = fiClass.getMethod(ejbNames[i], null);
                Object returnObj = getterMethod.invoke(fi, null);
                Variable var = getVariable(varNames[i]);
                // A null field leaves the variable at its current value rather than clearing it.
                if (returnObj != null)
                    var.setValue(returnObj.toString());
            }
        } catch (Exception oe) {
            _log.write(Log.ERROR, "FlowInstance.readContext() Exception:");
            _log.printStackTrace(oe);
            throw oe;
        }
    }
    
    protected void writeContext(HashMap changedVars) throws Exception {
        // construct the sql to update the relevant columns of fb_fds
        StringBuffer sql = new StringBuffer("update fb_fds set ");
        ArrayList params = new ArrayList();
        String statusStr = null;
        boolean needComma = false;
        // Changed variables other than these three are not written.
        Variable lastMod = (Variable)changedVars.get("LastModified");
        if (lastMod != null) {
            // LastModified must be a DateVariable, and it is bound in its database date-time
            // string form.
            DateVariable lastModDate = (DateVariable)lastMod;
            sql.append("lastmodified=?");
            params.add(lastModDate.getDBFormatDateTime());
            needComma = true;
        }
        Variable currentForm = (Variable)changedVars.get("CurrentFormID");
        if (currentForm != null) {
            if (needComma) sql.append(",");
            sql.append("currentFormID=");
            String currentFormID = currentForm.getValue();
            // An empty form id is written as a literal NULL and adds no parameter, which keeps the
            // placeholder count in step with params.
            if (currentFormID.equals("")) 
                sql.append("NULL");
            else {
                sql.append("?");
                params.add(currentFormID);
            }
            needComma = true;
        }
        Variable status = (Variable)changedVars.get("Status");
        if (status != null) {
            if (needComma) sql.append(",");
            // Status is bound separately, after the string parameters, because it is the last
            // column in the SET clause and is sent as a number.
            sql.append("status=?");
            statusStr = status.getValue();
            needComma = true;
        }
        sql.append(" where csid=?");
        Connection con = null;
        PreparedStatement stmt = null;
        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        try {
            con = cm.getConnection();
            stmt = con.prepareStatement(sql.toString());
            int idx = 1;
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(idx++, (String)params.get(i));
            }
            if (statusStr != null) {
                // Status must be a decimal number apart from surrounding whitespace, or BigDecimal
                // throws NumberFormatException before the update runs.
                stmt.setBigDecimal(idx++, new BigDecimal(statusStr.trim()));
            }
            // csid fills the final placeholder, the one in the WHERE clause.
            stmt.setInt(idx, csid);
            stmt.executeUpdate();
        } catch (Exception e) {
            _log.write(Log.ERROR, "FlowInstance.writeContext() Exception:");
            _log.printStackTrace(e);
            throw e;
        } finally {
            cm.closeStatement(stmt);
            cm.freeConnection(con);
        } 
    }

    /**
     * Variables here are located by name only and carry no numbers.
     */
    protected boolean hasVarNos() {
        return false;
    }
    
    protected String getDebugEntryName() {
        return "debug.com.flowbuilder.variables.FlowInstanceContext";
    }
    
}
