/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

public class VariantString extends Variant {
    private final String value;

    public VariantString(String value) {
        this.value = value == null ? "" : value;
    }

    public int getType() {
        return 2;
    }

    public String toString() {
        return value;
    }
}
