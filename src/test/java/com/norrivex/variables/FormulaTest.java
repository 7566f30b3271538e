package com.norrivex.variables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.FormulaEngine;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.norrivex.utils.XMLHandler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/** Formulas evaluated through Variable, FormulaHandler and FunctionManager as the engine joins them. */
public class FormulaTest {

    private static final String[][] VARIABLES = {
        {"Quantity", "NUMBER"}, {"UnitPrice", "FLOAT"}, {"Age", "NUMBER"}, {"Name", "STRING"},
        {"Expense-Limit", "NUMBER"}, {"Limit", "NUMBER"}, {"Born", "DATE"}, {"Result", "STRING"}};

    private FlowDefinitionContext ctx;

    @Before
    public void setUp() throws Exception {
        StringBuilder xml = new StringBuilder("<FLOW><VARIABLES><CONTEXT CONTEXTID=\"FlowDefinition\">");
        for (int i = 0; i < VARIABLES.length; i++) {
            xml.append("<VARIABLE VARNAME=\"" + VARIABLES[i][0] + "\" TYPE=\"" + VARIABLES[i][1] + "\" VARNO=\"" + (i + 1) + "\"/>");
        }
        xml.append("</CONTEXT></VARIABLES></FLOW>");
        Properties props = new Properties();
        props.setProperty("debug.com.flowbuilder.variables.FlowDefinitionContext", "0");
        props.setProperty("debug.com.flowbuilder.variables.resolution", "0");
        Log log = new Log(new ByteArrayOutputStream());
        HashMap varCtxs = new HashMap();
        FormulaHandler fh = new FormulaHandler(varCtxs, log, new FunctionManager(log));
        ctx = new FlowDefinitionContext(fh, XMLHandler.XMLtoDOM(xml.toString()), varCtxs, "", log, new Configuration(props));
        varCtxs.put("FlowDefinition", ctx);
        set("Quantity", "3");
        set("UnitPrice", "2.5");
        set("Age", "20");
        set("Name", "Ann");
        set("Expense-Limit", "100");
        set("Limit", "1");
        set("Born", "07/03/2001");
    }

    private void set(String var, String value) throws Exception {
        ctx.getVariable(var).setValue(value, false);
    }

    private String eval(String expr) {
        Variable result = ctx.getVariable("Result");
        result.setExpr(expr);
        result.evaluateExpression();
        return result.getValue();
    }

    private void assertCompileError(String expr, int code) {
        try {
            new FormulaEngine(ctx.getFh()).createFormula(expr);
            fail("compiled: " + expr);
        } catch (CompileException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("error " + code + " "));
        }
    }

    @Test
    public void operatorsAndPrecedence() {
        assertEquals("7.5", eval("FlowDefinition.Quantity * FlowDefinition.UnitPrice"));
        assertEquals("11", eval("1 + 2 * (3 + 2)"));
        assertEquals("-1", eval("-FlowDefinition.Quantity + 4 / 2"));
        assertEquals("true", eval("FlowDefinition.Age >= 18 & !(FlowDefinition.Name = \"Bob\")"));
        assertEquals("true", eval("FlowDefinition.Age < 18 | FlowDefinition.Name <> \"Bob\""));
        assertEquals("Ann Smith", eval("FlowDefinition.Name + \" Smith\""));
        assertEquals("99", eval("FlowDefinition.Expense-Limit - FlowDefinition.Limit"));
        assertEquals("true", eval("FALSE | FlowDefinition.Born = FlowDefinition.Born"));
    }

    @Test
    public void functionFamilies() {
        assertEquals("adult", eval("Choice(FlowDefinition.Age >= 18, \"adult\", \"minor\")"));
        assertEquals("3", eval("max (FlowDefinition.Quantity, 1)"));
        assertEquals("ANN", eval("toUpper(FlowDefinition.Name)"));
        assertEquals("2001", eval("year(FlowDefinition.Born)"));
        assertEquals("false", eval("isEmpty(FlowDefinition.Name)"));
    }

    @Test
    public void unknownNamesDoNotCompile() {
        assertCompileError("nosuch(1)", 6);
        assertCompileError("FlowDefinition.Missing + 1", 3);
        assertCompileError("(1 + 2", 1);
    }
}
