/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

import java.util.ArrayList;
import java.util.List;

public class VariantArray extends Variant {
    private final List<Variant> elements = new ArrayList<Variant>();

    public int getType() {
        return 8;
    }

    public void add(Variant element) {
        elements.add(element);
    }

    public Variant[] array() {
        return elements.toArray(new Variant[elements.size()]);
    }

    /** The elements' text joined by commas. */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (Variant element : elements) {
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(element);
        }
        return buf.toString();
    }
}
