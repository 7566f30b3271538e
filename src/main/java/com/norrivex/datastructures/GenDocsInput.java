/*
 * Serializable bundle of inputs: a csID, a map of contexts, a DOM document, a list of documents, a
 * level, a web application name and an unrestricted flag. The map, list and DOM document are
 * stored as passed, not copied.
 */
package com.norrivex.datastructures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class GenDocsInput implements Serializable {
    private int csID;
    private HashMap ctxs = null;
    private Document flowDefDoc = null;
    private ArrayList docs = null;
    private int level;
    private String webApp;
    private boolean isUnRestricted = false;

    /**
     * Same as the six-argument constructor, with the unrestricted flag set to true.
     */
    public GenDocsInput(int csID, HashMap ctxs, Document flowDefDoc, ArrayList docs,
        int level) {
        this(csID, ctxs, flowDefDoc, docs, level, true);
    }

    public GenDocsInput(int csID, HashMap ctxs, Document flowDefDoc, ArrayList docs,
        int level, boolean ir) {
        setCSID(csID);
        setCtxs(ctxs);
        setDocs(docs);
        setFlowDefDoc(flowDefDoc);
        setLevel(level);
        // webApp here refers to the field itself, which is still null, so the value stays null
        // until setWebApp is called.
        setWebApp(webApp);
        isUnRestricted(ir);
    }

    public int getCSID() {
        return csID;
    }

    public HashMap getCtxs() {
        return ctxs;
    }

    public Document getFlowDefDoc() {
        return flowDefDoc;
    }

    public ArrayList getDocs() {
        return docs;
    }

    public int getLevel() {
        return level;
    }

    public String getWebApp() {
        return webApp;
    }

    public boolean isUnRestricted() {
        return isUnRestricted;
    }

    public void setCSID(int csID) {
        this.csID = csID;
    }

    public void setCtxs(HashMap ctxs) {
        this.ctxs = ctxs;
    }

    public void setFlowDefDoc(Document flowDefDoc) {
        this.flowDefDoc = flowDefDoc;
    }

    public void setDocs(ArrayList docs) {
        this.docs = docs;
    }

    public void setWebApp(String webApp) {
        this.webApp = webApp;
    }

    /**
     * Setter for the unrestricted flag, sharing its name with the getter and told apart from it by
     * the boolean argument.
     */
    public void isUnRestricted(boolean ir) {
        isUnRestricted = ir;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
