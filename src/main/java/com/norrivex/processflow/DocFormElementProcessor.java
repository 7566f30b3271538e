/*
 * Walks a form DOM depth first, handing each non-text node to the ElementProcessor registered for
 * its node name, or to the "default" one, and rewrites the tree in place from what comes back. A
 * null result or a childless IF removes the node; an IF with children is replaced by those
 * children, which are then walked. Otherwise the walk goes into the node's children and then its
 * following siblings, stopping before a SUBMIT sibling. The processors share this object, filling
 * valuesElems, pickerElems and formFocus for the caller to read afterwards.
 */
package com.norrivex.processflow;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocFormElementProcessor implements Serializable {

    /**
     * Must hold a "default" entry for node names without their own processor; until setProcessors
     * is called, processing does nothing.
     */
    private HashMap processors = null; // element processors keyed by node name

    private Document doc = null;
    private HashMap varCtxs = null;

    // Values elems list of name / value pairs for the form, paired as
    // HashMap: varname, value
    private HashMap valuesElems = null;
    // Picker elems is a list of date variables which require date pickers on the UI
    private ArrayList pickerElems = null;

    private String formFocus = null; // filled by an element processor with the name of the variable to focus

    private int logLevel;
    private String webapp = null;

    public DocFormElementProcessor(HashMap varCtxs,
        Document doc,
        Configuration cfg) {
        this.varCtxs = varCtxs;
        this.doc = doc;

        // Read from a numeric configuration property, so construction fails if it is absent or not
        // an integer.
        this.logLevel = getLogLevel(cfg);

        valuesElems = new HashMap();
        pickerElems = new ArrayList();
    }

    public void processDocFormElement(Node theNode) throws Exception {

        if (processors == null) {
            return;
        }

        Node currNode = theNode;

        // Text nodes are not dispatched; the walk moves straight on to their siblings.
        if (theNode.getNodeType() != Node.TEXT_NODE) {

            String nodeName = currNode.getNodeName();
            ElementProcessor ep = (ElementProcessor) processors.get(nodeName);
            if (ep == null) {
                Globals.log.write(logLevel,"Element processor not found for node " + nodeName);
                ep = (ElementProcessor) processors.get("default");
            }

            // A processor may return the same node, a new detached IF element, or null.
            currNode = ep.process(currNode);

            // this is sometimes hit for IF nodes if the corresponding else is missing
            if (currNode == null) {
                Globals.log.write(logLevel,"DocFormElementProcessor.processDocFormElement on node " + nodeName + " returned null");
            }

            // These branches only log what the returned node is linked to; they do not change the
            // walk.
            if (currNode != null) {

                Node childNode = currNode.getFirstChild();
                Node sibNode = currNode.getNextSibling();
                if (childNode == null && sibNode == null)
                    Globals.log.write(logLevel,"DocFormElementProcessor.processDocFormElement on node " + nodeName 
                        + " returned non null, child is null and sibling is null");
                if (childNode == null && sibNode != null)
                    Globals.log.write(logLevel,"DocFormElementProcessor.processDocFormElement on node " + nodeName 
                        + " returned non null, child is null and sibling is " + sibNode.getNodeName());
                if (childNode != null && sibNode == null)
                    Globals.log.write(logLevel,"DocFormElementProcessor.processDocFormElement on node " + nodeName 
                        + " returned non null, child is " + childNode.getNodeName() + " sibling is null");
                if (childNode != null && sibNode != null)
                    Globals.log.write(logLevel,"DocFormElementProcessor.processDocFormElement on node " + nodeName 
                        + " returned non null, child is " + childNode.getNodeName() + " sibling is " + sibNode.getNodeName());

            }

            // If the processor returned nothing, or an IF with no children,
            // we simply lose the whole element
            if (currNode == null
                || (currNode != null 
                    && currNode.getNodeName().equalsIgnoreCase("IF") 
                    && !currNode.hasChildNodes())) {
                // the original nodes, just get rid of the current node and continue..
                currNode = theNode;
                // The sibling is read before removal because a removed node no longer has a next
                // sibling.
                Node siblingNode = currNode.getNextSibling();
                theNode.getParentNode().removeChild(theNode);
                if (siblingNode != null
                    && !siblingNode.getNodeName().equalsIgnoreCase("SUBMIT")) {
                    processDocFormElement(siblingNode);
                }
                return;
            } else if (currNode != null 
                && currNode.getNodeName().equalsIgnoreCase("IF")) {
                // it's an IF with stuff in it,  we need to unwrap this IF
                NodeList children = currNode.getChildNodes();
                // The first child is kept before the move; insertBefore takes each child out of
                // the live list, so item(0) is always the next one and the loop ends when the list
                // is empty. E.g. with IF(A,B) before C, the parent becomes A,B,C and walking from
                // A covers B and C.
                Node nextNode = children.item(0);
                Node parent = theNode.getParentNode();
                while (children.getLength() > 0) {
                    parent.insertBefore(children.item(0), theNode);
                }
                parent.removeChild(theNode);
                processDocFormElement(nextNode);
                return;
            } else if (currNode != null && currNode.hasChildNodes()) {
                // Children are walked before the node's own siblings.
                processDocFormElement(currNode.getFirstChild());
            }

        }

        Node siblingNode = currNode.getNextSibling();
        // A SUBMIT sibling ends the walk at this level, so it and every node after it stay
        // unprocessed.
        if (siblingNode != null
            && !siblingNode.getNodeName().equalsIgnoreCase("SUBMIT")) {
            processDocFormElement(siblingNode);
        }

    }

    public void setProcessors(HashMap processorMap) {
        processors = processorMap;
    }

    private int getLogLevel(Configuration cfg){
        int logLevel = new Integer(cfg.getProperty("debug.com.flowbuilder.processflow.DocFormElementProcessor")).intValue();
        return logLevel;
    }

    public Document getDoc() {
        return doc;
    }

    public HashMap getValuesElems() {
        return valuesElems;
    }

    public ArrayList getPickerElems() {
        return pickerElems;
    }

    public String getFormFocus() {
        return formFocus;
    }

    public void setFormFocus(String focus) {
        formFocus = focus;
    }

}
