/*
 * Stores a numeric variable as a nullable Double parsed from strings. setValue parses or clears
 * the value and can re-evaluate dependants. getValue and getDisplayValue turn the value back into
 * plain or two-decimal text. getHakansoftValue passes it to the formula engine, where an unset
 * value counts as 0.
 */
package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantNumber;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DoubleVariable extends Variable {
    
    /**
     * Null means unset, and getValue then returns the empty string.
     */
    private Double var = null;
    
    public DoubleVariable(VariableContext vc, String varName, Configuration cfg, Log log) {
        super(vc, varName, cfg, log);
    }
    
    public DoubleVariable(VariableContext vc, String varName, int number, Configuration cfg, Log log) {
        super(vc, varName, number, cfg, log);
    }
    
    public String getValue() {
        if (var == null) return "";
        String str = var.toString();
        // E.g. 5.0 gives "5", 100.0 gives "100" rather than 1E+2, and 1.0E-5 gives "0.00001",
        // while 2.5 is returned unchanged.
        if (str.endsWith(".0") || (str.indexOf("E") != -1)) {
            // whole numbers lose the ".0" and exponents are written out, keeping any fraction
            return new BigDecimal(str).stripTrailingZeros().toPlainString();
        }
        return str;
    }
    
    public void setValue(String newVal, boolean reEval) throws Exception {
        // if we reset to the empty string, set value to null
        if ((newVal == null) || ((newVal != null) && (newVal.equals("") || newVal.equals("NaN")))) {
            var = null;
            if (reEval)
                reEvaluateDependencies(this);
            return;
        }
        // Unparseable text throws NumberFormatException here, which leaves the old value in place
        // and skips re-evaluation.
        var = new Double(newVal);
        if (reEval)
            reEvaluateDependencies(this);
    }
    
    public String getDisplayValue(boolean rounded) {
        if (var == null) {
            return "";
        }
        String str = var.toString();
        // Whole numbers skip rounding, so 5.0 shows as "5" even when rounded. A rounded 3.14159
        // shows as "3.14" and a rounded 1.0E-5 shows as "0.00".
        if (str.endsWith(".0") || (str.indexOf("E") != -1 && !rounded)) {
            return getValue();
        } else {
            if (rounded) {
                double rval = FlowUtils.roundTo((double)var, 2);
                DecimalFormat df = new DecimalFormat("#0.00");
                return(df.format(rval));
            }
            return str;
        }
    }
    
    public boolean evaluate() {
        return true;
    }
    
    public int getHakansoftType() {
        // hakansoft type code for numeric values
        return 1;
    }
    
    public Variant getHakansoftValue() {
        double hkVar = 0;
        String evalVar = getValue();
        if (var != null)
            hkVar = new Double(evalVar).doubleValue();
        return new VariantNumber(hkVar);
    }
    
    public boolean performTypeCheck(String usersVal) {
        try {
            // Accepts any text that Double parses, including "NaN", while null fails through the
            // caught exception.
            new Double(usersVal);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public String getTypeValidationMessage() {
        return "numeric input only, for example 0.9 or 1.234";
    }
    
}
