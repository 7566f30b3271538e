/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

public class VariantBoolean extends Variant {
    private final boolean value;

    public VariantBoolean(boolean value) {
        this.value = value;
    }

    public int getType() {
        return 16;
    }

    public double doubleValue() {
        return value ? 1 : 0;
    }

    public boolean booleanValue() {
        return value;
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
