/*
 * Holds one serializable lookup entry, an integer id with a description. toString prints both on
 * two lines, and equals matches entries on id alone.
 */
package com.norrivex.datastructures;

import java.io.Serializable;

/**
  * A simple DS to hold the Basic Lookup Data Values(uniqueId, description).
  */
public class BasicLookupDS implements Serializable {
    private int uniqueID;
    private String description = null;

    public BasicLookupDS(int ID, String desc) {
        uniqueID = ID;
        description = desc;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        StringBuffer pw = new StringBuffer();
        pw.append("UniqueID: ");
        pw.append(uniqueID);
        pw.append("\nDescription: ");
        pw.append(description);

        return pw.toString();
    }

    /**
     * Takes a BasicLookupDS, so it overloads Object.equals and is chosen only when the argument's
     * static type is BasicLookupDS. The description is ignored, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(BasicLookupDS blDS) {
        if (blDS.getUniqueID() == uniqueID) {
            return true;
        }

        return false;
    }
}
