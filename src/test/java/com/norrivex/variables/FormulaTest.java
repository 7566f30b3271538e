/*
 * Builds a flow definition context from generated XML declaring the variables in VARIABLES and
 * seeds several of them. Formulas are then evaluated by assigning each one to the STRING variable
 * Result and reading its value back as text. The tests cover operator precedence, hyphenated
 * variable names, function calls, a run-time error from Choose, an array median, SplitAddress
 * writing into other variables, how float, date, boolean and array values behave, and formulas
 * that must fail to compile with a given error code.
 */
package com.norrivex.variables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.FormulaEngine;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantArray;
import com.hakansoft.Formula.VariantNumber;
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

    /**
     * Each row is a variable name and type; setUp numbers them by position plus one as VARNO, so
     * reordering rows changes the numbers.
     */
    private static final String[][] VARIABLES = {
        {"Quantity", "NUMBER"}, {"UnitPrice", "FLOAT"}, {"Age", "NUMBER"}, {"Name", "STRING"},
        {"Expense-Limit", "NUMBER"}, {"Limit", "NUMBER"}, {"Born", "DATE"}, {"Result", "STRING"}, {"Flag", "BOOL"},
        {"Line1", "STRING"}, {"Line2", "STRING"}, {"Line3", "STRING"}, {"Line4", "STRING"}, {"Line5", "STRING"}};

    private FlowDefinitionContext ctx;
    private Configuration cfg;
    private Log log;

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
        log = new Log(new ByteArrayOutputStream());
        cfg = new Configuration(props);
        // varCtxs is shared: the FormulaHandler gets the map before the context exists, and the
        // context is added afterwards under FlowDefinition, the prefix the formulas use to name
        // variables.
        HashMap varCtxs = new HashMap();
        FormulaHandler fh = new FormulaHandler(varCtxs, log, new FunctionManager(log));
        ctx = new FlowDefinitionContext(fh, XMLHandler.XMLtoDOM(xml.toString()), varCtxs, "", log, cfg);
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

    /**
     * Reuses the single Result variable for every formula, so each call replaces the previous
     * expression and value; results come back as strings such as 7.5 or true.
     */
    private String eval(String expr) {
        Variable result = ctx.getVariable("Result");
        result.setExpr(expr);
        result.evaluateExpression();
        return result.getValue();
    }

    /**
     * Compiles directly through a FormulaEngine over the context's FormulaHandler, bypassing
     * Result. The message must contain the code followed by a space, so code 1 cannot match 10 or
     * 11.
     */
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
        // -3 + 4 / 2 = -3 + 2 = -1, so unary minus and division bind tighter than addition.
        assertEquals("-1", eval("-FlowDefinition.Quantity + 4 / 2"));
        assertEquals("true", eval("FlowDefinition.Age >= 18 & !(FlowDefinition.Name = \"Bob\")"));
        assertEquals("true", eval("FlowDefinition.Age < 18 | FlowDefinition.Name <> \"Bob\""));
        assertEquals("Ann Smith", eval("FlowDefinition.Name + \" Smith\""));
        // Expense-Limit must be read as one variable name: 100 - 1 = 99, whereas Expense minus
        // Limit minus Limit would not resolve.
        assertEquals("99", eval("FlowDefinition.Expense-Limit - FlowDefinition.Limit"));
        // FALSE | (Born = Born) is true, so the comparison binds tighter than | and equal dates
        // compare as equal.
        assertEquals("true", eval("FALSE | FlowDefinition.Born = FlowDefinition.Born"));
    }

    @Test
    public void functionFamilies() {
        assertEquals("adult", eval("Choice(FlowDefinition.Age >= 18, \"adult\", \"minor\")"));
        // A space between the function name and its opening parenthesis is accepted.
        assertEquals("3", eval("max (FlowDefinition.Quantity, 1)"));
        assertEquals("ANN", eval("toUpper(FlowDefinition.Name)"));
        assertEquals("2001", eval("year(FlowDefinition.Born)"));
        assertEquals("false", eval("isEmpty(FlowDefinition.Name)"));
    }

    @Test
    public void choicesAndLists() throws Exception {
        try {
            // Selector 0 must raise RunTimeException when the formula is evaluated, after it
            // compiled without error.
            new FormulaEngine(ctx.getFh()).createFormula("Choose(0, \"a\", \"b\")").evaluate();
            fail("choice 0");
        } catch (RunTimeException expected) {
            // the selector picks no choice
        }
        assertEquals("b", eval("Choose(2, \"a\", \"b\")"));
        VariantArray sorted = new VariantArray();
        for (int i = 1; i <= 4; i++) {
            sorted.add(new VariantNumber(i));
        }
        // The median of 1, 2, 3, 4 averages the middle two values, (2 + 3) / 2 = 2.5, compared
        // exactly with a delta of 0.
        assertEquals(2.5, new MathsFunctions.Median().evaluate(new Variant[] {sorted}, 0, null).doubleValue(), 0);
        // SplitAddress writes into the variables named in its quoted arguments; the two
        // comma-separated parts fill Line1 and Line2.
        eval("SplitAddress(\"1 High Street,Market Town\", \",\", \"FlowDefinition.Line1\", \"FlowDefinition.Line2\","
            + " \"FlowDefinition.Line3\", \"FlowDefinition.Line4\", \"FlowDefinition.Line5\")");
        assertEquals("1 High Street", ctx.getVariable("Line1").getValue());
        assertEquals("Market Town", ctx.getVariable("Line2").getValue());
    }

    @Test
    public void valuesKeepTheirTypes() throws Exception {
        set("UnitPrice", "0.0001");
        assertEquals("0.0001", ctx.getVariable("UnitPrice").getValue());
        // 0.0001 * 10000 must print as 1, with no trailing fraction or rounding noise.
        assertEquals("1", eval("FlowDefinition.UnitPrice * 10000"));
        set("Born", "15:30:00.000 07/03/2001");
        // In the time-then-date format 15:30:00.000 07/03/2001, the hour is 15.
        assertEquals("15", eval("hour(FlowDefinition.Born)"));
        set("Born", "");
        // An empty date gives null for the database format rather than a formatted string.
        assertEquals(null, ((DateVariable) ctx.getVariable("Born")).getDBFormatDateTime());
        assertTrue(ctx.getVariable("Flag").performTypeCheck("Off"));
        assertFalse(ctx.getVariable("Flag").performTypeCheck("maybe"));

        ArrayVariable first = new ArrayVariable(ctx, "A", "STRING", false, 2, 1, cfg, log);
        ArrayVariable second = new ArrayVariable(ctx, "B", "STRING", false, 2, 1, cfg, log);
        first.setSize(2);
        second.setSize(2);
        ((ArrayVariable) first.getEntry(0)).setSize(1);
        ((ArrayVariable) second.getEntry(1)).setSize(1);
        // Both arrays have two entries, but their nested arrays are sized at different indexes
        // (entry 0 versus entry 1), so equals must compare the nested entries and not only the
        // outer size.
        assertFalse(first.equals(second));
    }

    @Test
    public void badFormulasDoNotCompile() {
        // Covers an unknown function, an undeclared variable, an unclosed parenthesis and
        // ChoiceInt given mixed string and number arguments, each expecting its own code.
        assertCompileError("nosuch(1)", 6);
        assertCompileError("FlowDefinition.Missing + 1", 3);
        assertCompileError("(1 + 2", 1);
        assertCompileError("ChoiceInt(TRUE, \"a\", 1)", 9);
    }
}
