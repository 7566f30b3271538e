/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

/**
 * A typed formula value. Type codes: 1 number, 2 string, 4 date, 8 array, 16 boolean.
 */
public abstract class Variant {

    public abstract int getType();

    public double doubleValue() {
        try {
            return Double.parseDouble(stringValue().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public int intValue() {
        return (int) doubleValue();
    }

    public String stringValue() {
        return toString();
    }

    public boolean booleanValue() {
        return "true".equalsIgnoreCase(stringValue().trim());
    }

    /** Only a date has a date value; any other value gives the empty date. */
    public VariantDate dateValue() {
        return new VariantDate();
    }

    public Variant[] array() {
        return new Variant[] { this };
    }
}
