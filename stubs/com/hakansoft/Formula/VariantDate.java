/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

/**
 * A date and time held in its fields (month 1-12); all fields zero is the empty date.
 */
public class VariantDate extends Variant {
    public int year, month, day, hour, minute, seconds, milliseconds;

    public int getType() {
        return 4;
    }

    public VariantDate dateValue() {
        return this;
    }

    /** The milliseconds since the epoch in the default time zone, for ordering dates. */
    long timeValue() {
        java.util.GregorianCalendar cal = new java.util.GregorianCalendar(year, month - 1, day, hour, minute, seconds);
        return cal.getTimeInMillis() + milliseconds;
    }

    /** "HH:mm:ss.SSS dd/MM/yyyy", the form DateVariable reads back. */
    public String toString() {
        return String.format("%02d:%02d:%02d.%03d %02d/%02d/%04d", hour, minute, seconds, milliseconds, day, month, year);
    }
}
