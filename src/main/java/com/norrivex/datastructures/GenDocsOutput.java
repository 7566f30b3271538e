/*
 * Serializable pair of a csID and the genDocs list, the list being stored as passed without a
 * copy.
 */
package com.norrivex.datastructures;

import java.io.Serializable;
import java.util.ArrayList;

public class GenDocsOutput implements Serializable {
    private int csID;
    private ArrayList genDocs = null;

    public GenDocsOutput(int csID, ArrayList genDocs) {
        setCSID(csID);
        setGenDocs(genDocs);
    }

    public int getCSID() {
        return csID;
    }

    public ArrayList getGenDocs() {
        return genDocs;
    }

    public void setCSID(int csID) {
        this.csID = csID;
    }

    public void setGenDocs(ArrayList genDocs) {
        this.genDocs = genDocs;
    }
}
