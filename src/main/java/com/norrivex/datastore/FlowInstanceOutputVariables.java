package com.norrivex.datastore;

import com.norrivex.frameworks.FlowVariables;

import java.util.Arrays;

/**
 * One fb_fdsoutput row. gdID is the key; csID ties the output to a FlowInstance.
 */
public class FlowInstanceOutputVariables extends FlowVariables {
    /** This is the unique PK for this table */
    public int gdID;

    /**
      * From FlowInstance
      */
    public int csID;

    /**
      * The tab name for the output
      */
    public String title = null;

    /**
      * The document
      */
    public byte[] doc = null;

    /**
      * The type of the document
      */
    public String docType = null;

    /**
      * The keywords associated to the document
      */
    public String keywords = null;

    /**
     * Compares all six fields. doc is compared byte by byte through Arrays.equals, not by
     * reference.
     */
    public boolean equals(FlowInstanceOutputVariables obj) {
        if ((gdID == obj.gdID) && (csID == obj.csID) && strEquals(docType, obj.docType) &&
                strEquals(title, obj.title) && strEquals(keywords, obj.keywords) && Arrays.equals(doc, obj.doc)) {
            return true;
        }

        return false;
    }
}
