/*
 * Resolves IF elements by evaluating the variable named by VARCONTEXT and VARNAME. The result is a
 * new detached IF element holding copies of the IF's own children when true, or of the else
 * child's children when false, or null when false with no else child. DocFormElementProcessor then
 * unwraps or removes it.
 */
package com.norrivex.processflow;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementProcessorFormIf extends ElementProcessor {

    private String elseTagName = null;

    public ElementProcessorFormIf(HashMap varCtxs,
        DocFormElementProcessor dfe,
        String elseTag,
        Configuration cfg,
        CoreConfigDS coreCfg,
        Log log) {

            super(varCtxs,dfe,cfg,coreCfg,log);
            elseTagName = elseTag;

    }

    public Node process(Node currNode) throws Exception {

        super.process(currNode);

        // parameters on current node
        Element currElem = (Element) currNode;
        String ctx = currElem.getAttribute("VARCONTEXT");
        String var = currElem.getAttribute("VARNAME");

        VariableContext varCtx = (VariableContext)varCtxs.get(ctx);

        Variable variable = varCtx.getVariable(var);

        Node elseNode = findChildNode(currNode, elseTagName);

        if (variable.evaluate()) {
            // remove the else node as we don't want to return it
            if (elseNode != null) {
                // The else child is removed from the original IF first so that it is not copied
                // into the true branch.
                currNode.removeChild(elseNode);
            }
            return createChildTree(currNode.getOwnerDocument(), currNode);
        } else {
            // find the else section
            if (elseNode != null) {
                return createChildTree(currNode.getOwnerDocument(), elseNode);
            } else {
                return null;
            }
        }

    }

    /**
     * Each child is deep-cloned into a new IF element from the owner document; an empty start node
     * yields a childless IF, which the walk drops.
     */
    protected Node createChildTree(Document owner, Node startNode) {

        Element newNode = owner.createElement("IF");
        NodeList nl = startNode.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            newNode.appendChild(n.cloneNode(true));
        }
        return newNode;

    }

}
