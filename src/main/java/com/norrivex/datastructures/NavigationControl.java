/*
 * Serializable holder for a back entry and a next entry, each with a type number, a URL and alt
 * text.
 */
package com.norrivex.datastructures;

import java.io.Serializable;

public class NavigationControl implements Serializable {
    public int backType;
    public String backURL;
    public String backAltTag;
    public int nextType;
    public String nextURL;
    public String nextAltTag;

    /**
      * Returns the value of the NavigationControl in String form
      */
    public String toString() {
        // Output is two lines, e.g. "Back, type: 1, URL: a.html, Alt: Prev" then "Next, type: 2,
        // URL: b.html, Alt: Next"; null strings print as null.
        StringBuffer out = new StringBuffer();
        out.append("Back, type: ");
        out.append(backType);
        out.append(", URL: ");
        out.append(backURL);
        out.append(", Alt: ");
        out.append(backAltTag);
        out.append("\n");
        out.append("Next, type: ");
        out.append(nextType);
        out.append(", URL: ");
        out.append(nextURL);
        out.append(", Alt: ");
        out.append(nextAltTag);

        return (out.toString());
    }
}
