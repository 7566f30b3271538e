package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantBoolean;

/**
 * BooleanVariable is used to represent a String data type
 * which holds either true or false.
 *
 */
public class BooleanVariable extends Variable {
	/**
	 * null means unset; evaluate and getValue treat it as false.
	 */
	private Boolean var = null;

    /**
     * Instantiate a BooleanVariable within the current flow's VariableContext.
     *
     * @param name the name of the Variable
     * @param cfg the environment Configuration
     * @param log
     */
    public BooleanVariable (VariableContext context, String name, Configuration cfg, Log log) {
        super(context, name, cfg, log);
    }

    /**
     * Instantiate a BooleanVariable within the current flow's VariableContext.
     *
     * @param name the name of the Variable
     * @param num number passed on to Variable
     * @param cfg the environment Configuration
     * @param log
     */
    public BooleanVariable (VariableContext context, String name, int num, Configuration cfg, Log log) {
        super(context, name, num, cfg, log);
    }

    /**
     * Get the BooleanVariable value as a String.
     * Will be set to "false" by default if not set.
     *
     * @return value of this BooleanVariable
     */
    public String getValue() {
        if (var == null) {
            // Reading an unset variable stores false, so var is non-null after any getValue call.
            var = new Boolean(false);
        }

        // The upper-case text still parses back through new Boolean, which ignores case.
        return var.toString().toUpperCase(); // "TRUE" or "FALSE" so can eval
    }

    /**
     * Set the value of the BooleanVariable instance to the new value as a String.
     * A null or empty value clears it.
     *
     * @param newVal string value of the new variable
     * @param reEval true to re-evaluate the variables that depend on this one
     */
    public void setValue (String newVal, boolean reEval)
        throws Exception
    {
        // A null or empty value clears the variable, and dependents are still re-evaluated when
        // reEval is true.
        if ((newVal == null) ||
            ((newVal != null) && (newVal.equals("")))) {
            var = null;
            if (reEval) {
                reEvaluateDependencies(this);
            }
            return;
        }

        // Unrecognised text such as "yes" is stored as false.
        newVal = returnRealTrueFalse(newVal);

        // set the new value
        var = new Boolean(newVal);

        if (reEval) {
            reEvaluateDependencies(this);
        }

        return;
    }

    /**
     * Evaluate the BooleanVariable to a boolean value.
     * Will return false if flag is false or not set.
     */
    public boolean evaluate() {
        if (var != null) return var.booleanValue();
        return false;
    }

    public int getHakansoftType() {
        return 16; // Hakansoft boolean type
    }

    public Variant getHakansoftValue() {
        boolean hkVar = false;
        String evalVar = getValue();
        // getValue above has already replaced a null var with false.
        if (var != null) {
            // new Boolean(String) is true only for "true" in any case, which "TRUE" satisfies.
            hkVar = new Boolean(evalVar).booleanValue();
        }
        return new VariantBoolean(hkVar);
    }

    public boolean performTypeCheck (String userInput) {
        // returnRealTrueFalse maps any other text to "false" too, so the false words are checked as typed
        if (returnRealTrueFalse(userInput).equalsIgnoreCase("true")) return true;
        if (userInput.equalsIgnoreCase("false")) return true;
        if (userInput.equalsIgnoreCase("0")) return true;
        if (userInput.equalsIgnoreCase("off")) return true;

        return false;
    }

    public String getTypeValidationMessage() {
        return " true or false input only";
    }

    /**
     * Maps 1, on and true (any case) to "true", and 0, off and false to "false". Any other text
     * becomes "false". in must not be null.
     */
    private String returnRealTrueFalse (String in) {
        if (in.equalsIgnoreCase("1")) return "true";
        if (in.equalsIgnoreCase("on")) return "true";
        if (in.equalsIgnoreCase("true")) return "true";
        if (in.equalsIgnoreCase("0")) return "false";
        if (in.equalsIgnoreCase("off")) return "false";
        if (in.equalsIgnoreCase("false")) return "false";

        return "false";
    }
}
