/*
 * Backs the FlowDefinition variable context with a flow definition XML document and the
 * fb_fdsVariables table. The constructor calls initialise to build one Variable for each VARIABLE
 * element of the matching CONTEXT, then builds the dependency maps from them. readContext selects
 * the rows stored for csid, copies column values into the variables by number, and records each
 * row offset it sees in rowOffsets. writeContext groups changed variables by row offset, inserts
 * rows not in rowOffsets and updates the rest, then adds inserted rows to rowOffsets so that later
 * writes update them.
 */
package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class FlowDefinitionContext extends VariableContext {
    
    private static final String CONTEXT_NAME = "FlowDefinition";
    /**
     * -1 means there is no stored row, and readContext then returns without reading.
     */
    private int csid = -1;
    private Document flowDefDoc;
    private Element variablesElem;
    /**
     * Used as a set of row offsets known to exist in the table, so its values are always null.
     * readContext fills it and writeContext extends it, so without a prior read every row is
     * written as an insert.
     */
    private HashMap rowOffsets = new HashMap();
    private Log _log;
    
    public FlowDefinitionContext(FormulaHandler fh, int csid, Document flowDefDoc, HashMap varCtxs, Log log, Configuration cfg) throws Exception {
        super(fh, CONTEXT_NAME, varCtxs, cfg, log);
        this.csid = csid;
        this.flowDefDoc = flowDefDoc;
        _log = log;
        // Variables must be loaded into currentVars before the dependency maps are built from
        // them.
        initialise(currentVars);
        createDepMap();
        createDepMap2();
    }
    
    public FlowDefinitionContext(FormulaHandler fh, Document flowDefDoc, HashMap varCtxs, String webapp, Log log, Configuration cfg) throws Exception {
        // Delegates with csid -1, so this context reads no stored row.
        this(fh, -1, flowDefDoc, varCtxs, log, cfg);
    }
    
    protected void initialise(HashMap loadVars) throws Exception {
        // Only the first VARIABLES element is used, and a document without one fails construction.
        NodeList nl = flowDefDoc.getElementsByTagName("VARIABLES");
        if (nl == null || nl.getLength() == 0) {
            _log.write(Log.ERROR, "FlowDefinition Error in initialise:");
            _log.write(Log.ERROR, "No VARIABLES element defined in flow!");
            throw new Exception("No VARIABLES defined in flow!");
        }
        variablesElem = (Element)nl.item(0);
        // loads the FlowDefinition variable context
        NodeList ctxElems = variablesElem.getElementsByTagName("CONTEXT");
        for (int v = 0; v < ctxElems.getLength(); v++) {
            Element nthCtxElem = (Element)ctxElems.item(v);
            // getElementsByTagName searches all descendants, so CONTEXT and VARIABLE elements are
            // found at any depth, and the id match ignores case.
            if (nthCtxElem.getAttribute("CONTEXTID").equalsIgnoreCase(FlowDefinitionContext.CONTEXT_NAME)) {
                // create a variable for each VARIABLE element under FLOWDEFINITION        
                NodeList varDefElems = nthCtxElem.getElementsByTagName("VARIABLE");
                for (int r = 0; r < varDefElems.getLength(); r++) {
                    Element nthVarDef = (Element)varDefElems.item(r);
                    String varName = nthVarDef.getAttribute("VARNAME");
                    String varType = nthVarDef.getAttribute("TYPE");
                    // VARNO must be an integer string, otherwise NumberFormatException aborts
                    // loading. It later decides the table row and column that hold the variable.
                    int varNo = new Integer(nthVarDef.getAttribute("VARNO")).intValue();
                    Variable var = createVariable(varName, varType, varNo);
                    var.setValidationClause(FlowUtils.strBool(nthVarDef.getAttribute("MUST_EXIST")), FlowUtils.strBool(nthVarDef.getAttribute("TYPE_VALIDATION")));
                    // set other attributes of the variable - warning and validation
                    // check for warning
                    NodeList warnNode = nthVarDef.getElementsByTagName("WARNING_CONDITION");
                    if ((warnNode != null) && (warnNode.getLength() > 0)) {
                        Element warnElem = (Element)warnNode.item(0);
                        VariableReference warnRef = new VariableReference(warnElem.getAttribute("VARCONTEXT"), warnElem.getAttribute("VARNAME"));
                        String warnMessage = null;
                        // find MESSAGE
                        NodeList warnMsgNode = nthVarDef.getElementsByTagName("WARNING_MESSAGE");
                        if ((warnMsgNode != null) && (warnMsgNode.getLength() > 0)) {
                            Node textNode = warnMsgNode.item(0).getFirstChild();
                            if (textNode != null) 
                                warnMessage = textNode.getNodeValue();
                        }
                        var.setWarning(warnMessage, warnRef);
                    }
                    // check for error
                    NodeList errorNode = nthVarDef.getElementsByTagName("ERROR_MESSAGE");
                    if ((errorNode != null) && (errorNode.getLength() > 0)) {
                        Element errorElem = (Element)errorNode.item(0);
                        Node textNode = errorElem.getFirstChild();
                        if (textNode != null) 
                            var.setErrorMessage(textNode.getNodeValue());
                    }
                    // check for validation
                    NodeList validationNode = nthVarDef.getElementsByTagName("VALIDATION_CONDITION");
                    if ((validationNode != null) && (validationNode.getLength() > 0)) {
                        Element validationElem = (Element)validationNode.item(0);
                        VariableReference validationRef = new VariableReference(validationElem.getAttribute("VARCONTEXT"), validationElem.getAttribute("VARNAME"));
                        var.setValidationCondition(null, validationRef);
                    }
                    // check for expression
                    NodeList exprNode = nthVarDef.getElementsByTagName("EXPR");
                    if ((exprNode != null) && (exprNode.getLength() > 0)) {
                        Element exprElem = (Element)exprNode.item(0);
                        Node textNode = exprElem.getFirstChild();
                        if (textNode != null) 
                            var.setExpr(textNode.getNodeValue());
                    }
                    // check for initialisation
                    NodeList initNode = nthVarDef.getElementsByTagName("INITIALISATION");
                    if ((initNode != null) && (initNode.getLength() > 0)) {
                        Element initElem = (Element)initNode.item(0);  
                        // A LITERAL initialisation takes the element's first child text as the
                        // value. Any other TYPE is treated as a reference to the variable named by
                        // VARCONTEXT and VARNAME.
                        if (initElem.getAttribute("TYPE").equalsIgnoreCase("LITERAL")) {
                            Node initElemChild = initElem.getFirstChild();
                            if ((initElemChild != null) && (initElemChild instanceof Text)) {
                                Text textNode = (Text)initElemChild;
                                var.setInit(textNode.getData(), null);
                            }
                        } else {
                            VariableReference initRef = new VariableReference(initElem.getAttribute("VARCONTEXT"), initElem.getAttribute("VARNAME"));
                            var.setInit(null, initRef);
                        }
                    }
                    // Keyed by VARNAME, so a repeated name replaces the earlier variable.
                    loadVars.put(varName, var);
                }
            }
        }        
    }
    
    protected void readContext(HashMap loadVars) throws Exception {
        _log.write(logLevel, "FlowDefinition.readContext()");
        // determine which context variables to put in SQL for reads/writes
        if (csid == -1) return;
        StringBuffer sql = new StringBuffer();
        HashMap variableNames = new HashMap();
        NodeList ctxElems = variablesElem.getElementsByTagName("CONTEXT");
        for (int v = 0; v < ctxElems.getLength(); v++) {
            Element nthCtxElem = (Element)ctxElems.item(v);
            if (nthCtxElem.getAttribute("CONTEXTID").equalsIgnoreCase(FlowDefinitionContext.CONTEXT_NAME)) {
                NodeList varDefElems = nthCtxElem.getElementsByTagName("VARIABLE");
                sql.append("select rowOffset,");
                // Indexed from 1 by column number, so that each table column is selected once even
                // when several variables wrap onto it.
                boolean[] usedSQLVars = new boolean[FlowConstants.VARIABLES_PER_ROW + 1];
                for (int r = 1; r <= FlowConstants.VARIABLES_PER_ROW; r++) 
                    usedSQLVars[r] = false;
                for (int r = 0; r < varDefElems.getLength(); r++) {
                    Element nthVarDef = (Element)varDefElems.item(r);
                    int varNo = new Integer(nthVarDef.getAttribute("VARNO")).intValue();
                    String sqlVarName = null;
                    String realVarName = "var" + varNo;
                    int sqlVarNo = 0;
                    // Numbers beyond one row wrap onto the same column set. With a row width of
                    // 400, variable 405 maps to column var5 (405 % 400), and 800 gives 0, which is
                    // corrected to var400.
                    if (varNo <= FlowConstants.VARIABLES_PER_ROW) { 
                        sqlVarName = "var" + varNo;
                        sqlVarNo = varNo;
                    } else { 
                        int varWrap = varNo % FlowConstants.VARIABLES_PER_ROW;
                        if (varWrap == 0) varWrap = FlowConstants.VARIABLES_PER_ROW;
                        sqlVarName = "var" + varWrap;
                        sqlVarNo = varWrap;
                    }
                    if (!usedSQLVars[sqlVarNo]) {
                        sql.append(sqlVarName);
                        sql.append(",");
                        usedSQLVars[sqlVarNo] = true;
                    }
                    NamedNodeMap attrs = nthVarDef.getAttributes();
                    HashMap variableAttrs = new HashMap();
                    for (int a = 0; a < attrs.getLength(); a++) {
                        Node attrNode = attrs.item(a);
                        variableAttrs.put(attrNode.getNodeName(), attrNode.getNodeValue());
                    }
                    // Keyed by the unwrapped name (var405, not var5), so that each result row can
                    // be matched back to the variable for that row.
                    variableNames.put(realVarName, variableAttrs);
                }
                // Drops the comma after the last selected column.
                sql = sql.deleteCharAt(sql.length()-1);
                sql.append(" from fb_fdsVariables where csid='");
                sql.append(csid);
                sql.append("'");
                // Only the first matching CONTEXT is read.
                break;
            }
        }
        _log.write(Log.INFO, "end sql build");
        // no FlowDefinition context, nothing to read
        if (sql.length() == 0) return;
        ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
        Connection con = null;
        Statement stmt = null;
        try {
            con = cm.getConnection();
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql.toString());
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                int row = rs.getInt("rowOffset");
                // Marks this row as present, so that writeContext updates it rather than inserting
                // it.
                rowOffsets.put(new Integer(row), null);
                // Column 1 is rowOffset, so variable columns start at 2.
                for (int f = 2; f <= rsmd.getColumnCount(); f++) {
                    String varName = rsmd.getColumnName(f);
                    // Strips the three-letter "var" prefix. E.g. column var5 on row 1, with a row
                    // width of 400, gives variable 405.
                    int colNo = new Integer(varName.substring(3)).intValue();
                    int varNo = FlowConstants.VARIABLES_PER_ROW*row + colNo;
                    String realVarName = "var" + varNo;
                    HashMap varAttrs = (HashMap)variableNames.get(realVarName);
                    // A column selected for another row's variables has no entry for this row and
                    // is skipped.
                    if (varAttrs != null) { 
                        varName = (String)varAttrs.get("VARNAME");
                        Variable var = getVariable(varName);
                        var.setValue(rs.getString(f));
                    }
                }
            }
        } catch (Exception e) {
            _log.write(Log.ERROR, "FlowDefinition.readContext() Exception:");
            _log.printStackTrace(e);
            // The exception is rethrown after logging, and the finally block still returns the
            // statement and the connection.
            throw e;
        } finally {
            cm.closeStatement(stmt);
            cm.freeConnection(con);
        }
    }
    
    protected void writeContext(HashMap changedVars) throws Exception {
        _log.write(logLevel, "FlowDefinition.writeContext()");
        // there will be a least 1 row, but possibly 2 if 400 extra vars were added
        HashMap rows = new HashMap();
        // rows known to exist in DB prior to writing
        HashMap rowsAlreadyOnDB = rowOffsets;
        // sort variables into rows
        Iterator varItr = changedVars.values().iterator();
        while (varItr.hasNext()) {
            Variable v = (Variable)varItr.next();
            // variables 1-400 are on row 0, 401-800 on row 1 and so on
            int rowOffset = (v.getNumber() - 1) / FlowConstants.VARIABLES_PER_ROW;
            ArrayList rowVars = (ArrayList)rows.get(new Integer(rowOffset));
            if (rowVars == null) {
                rowVars = new ArrayList();
                rows.put(new Integer(rowOffset), rowVars);
            }
            rowVars.add(v);
        }
        Set rowsToBeUpdated = rows.entrySet();
        Iterator itr = rowsToBeUpdated.iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();
            Integer rowOffset = (Integer)entry.getKey();
            ArrayList rowVars = (ArrayList)entry.getValue();
            StringBuffer sql = new StringBuffer();
            StringBuffer valuesClause = new StringBuffer();
            // A row not recorded by readContext or by an earlier write is inserted with CSID,
            // rowOffset and the changed columns.
            if (!rowsAlreadyOnDB.containsKey(rowOffset)) {
                // write insert sql for this row
                sql.append("insert into fb_fdsVariables(CSID,rowOffset,");
                valuesClause.append("'");
                valuesClause.append(csid);
                valuesClause.append("',");
                valuesClause.append(rowOffset.toString());
                valuesClause.append(",");
                for (int i = 0; i < rowVars.size(); i++) {
                    Variable v = (Variable)rowVars.get(i);
                    // Uses the same column rule as readContext: the remainder, with 0 meaning the
                    // last column.
                    int colNo = v.getNumber() % FlowConstants.VARIABLES_PER_ROW;
                    if (colNo == 0) colNo = FlowConstants.VARIABLES_PER_ROW;
                    sql.append("var");
                    sql.append(colNo);
                    sql.append(",");
                    String varValue = v.getValue();
                    // Empty values are stored as SQL NULL. Other values are single-quoted with
                    // inner quotes doubled, e.g. O'Neil becomes 'O''Neil'.
                    if ((varValue == null) || (varValue.equals(""))) {
                        valuesClause.append("NULL,");
                    } else {
                        valuesClause.append("'");
                        valuesClause.append(FlowUtils.replace(varValue, "'", "''"));                    
                        valuesClause.append("',");
                    }
                }
                sql = sql.deleteCharAt(sql.length()-1);
                valuesClause = valuesClause.deleteCharAt(valuesClause.length()-1);
                sql.append(") values (");
                sql.append(valuesClause.toString());
                sql.append(")");
                rowsAlreadyOnDB.put(rowOffset, null);                
            } else {
                // write update sql for this row
                sql.append("update fb_fdsVariables set ");
                for (int i = 0; i < rowVars.size(); i++) {
                    Variable v = (Variable)rowVars.get(i);
                    int colNo = v.getNumber() % FlowConstants.VARIABLES_PER_ROW;
                    if (colNo == 0) colNo = FlowConstants.VARIABLES_PER_ROW;
                    sql.append("var");
                    sql.append(colNo);
                    sql.append("=");
                    String varValue = v.getValue();
                    _log.write(Log.DEBUG0, "variable: var" + colNo + " value: <" + varValue + ">");
                    // Follows the same NULL and quoting rule as the insert branch.
                    if ((varValue == null) || (varValue.equals(""))) {
                        sql.append("NULL,");
                    } else {
                        sql.append("'");
                        sql.append(FlowUtils.replace(varValue, "'", "''"));                    
                        sql.append("',");
                    }
                }
                sql = sql.deleteCharAt(sql.length()-1);
                sql.append(" where csid='");
                sql.append(csid);
                sql.append("' and rowOffset=");
                sql.append(rowOffset.toString());
            }
            // Each row gets its own statement and connection. A failure is logged and rethrown, so
            // earlier rows stay written and rows later in the HashMap's iteration order are not
            // written.
            ConnectionManager cm = ConnectionManager.getInstance(_log, _cfg);
            Connection con = null;
            Statement stmt = null;
            try {
                con = cm.getConnection();
                stmt = con.createStatement();
                stmt.executeUpdate(sql.toString());
            } catch (Exception e) {
                _log.write(Log.ERROR, "FlowDefinition.writeContext() Exception:");
                _log.printStackTrace(e);
                throw e;
            } finally {
                cm.closeStatement(stmt);
                cm.freeConnection(con);
            } 
        }
    }

    /**
     * Variables in this context carry numbers, which map them to table rows and columns.
     */
    protected boolean hasVarNos() {
        return true;
    }
    
    protected String getDebugEntryName() {
        return "debug.com.flowbuilder.variables.FlowDefinitionContext";
    }
    
}
