/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

public class VariantNumber extends Variant {
    private final double value;

    public VariantNumber(double value) {
        this.value = value;
    }

    public int getType() {
        return 1;
    }

    public double doubleValue() {
        return value;
    }

    public boolean booleanValue() {
        return value != 0;
    }

    /** Whole numbers print without a fraction; the text always reads back through new Double(). */
    public String toString() {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
