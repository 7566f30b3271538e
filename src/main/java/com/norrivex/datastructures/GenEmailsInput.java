/*
 * Serializable bundle of public fields passed along together: a csid, a web application name, a
 * DOM document, a map of variable contexts and a GenDocsOutput, each set by the constructor as
 * given.
 */
package com.norrivex.datastructures;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;

public class GenEmailsInput implements Serializable {
    public int csid;
    public String webapp = null;
    public Document flowDefDoc = null;
    public HashMap varCtxs = null;
    public GenDocsOutput gdo = null;

    public GenEmailsInput(int csid, String webapp, Document flowDefDoc,
        HashMap varCtxs, GenDocsOutput gdo) {
        this.csid = csid;
        this.webapp = webapp;
        this.flowDefDoc = flowDefDoc;
        this.varCtxs = varCtxs;
        this.gdo = gdo;
    }
}
