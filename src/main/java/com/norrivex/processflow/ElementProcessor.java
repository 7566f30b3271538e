/*
 * Base handling of one form element, shared by the specific processors: process records the value
 * of the variable the node names into the DocFormElementProcessor and adds date variables to its
 * picker list. It may also set the form focus, and it returns the node unchanged so the walk keeps
 * it. Subclasses call this first and then rewrite or replace the node.
 */
package com.norrivex.processflow;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;
import com.norrivex.variables.DateVariable;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableReference;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementProcessor implements Serializable {

    protected HashMap varCtxs = null;
    protected DocFormElementProcessor dfe = null;
    protected int logLevel;
    protected String webapp = null;
    protected Configuration _cfg = null;
    protected CoreConfigDS _coreCfg = null;
    protected Log _log = null;

    public ElementProcessor(HashMap varCtxs,
        DocFormElementProcessor dfe,
        Configuration cfg,
        CoreConfigDS coreCfg,
        Log log) {
        this.varCtxs = varCtxs;
        this.dfe = dfe;

        this._cfg = cfg;
        this._coreCfg = coreCfg;
        this._log = log;
        this.logLevel = getLogLevel(cfg);
    }

    public Node process(Node currNode) throws Exception {
        Globals.log.write(logLevel,this.getClass().getName() + ": Using for node '" + currNode.getNodeName() + "'");
        addVariableToValues(currNode); // if the node references a variable, its value is recorded
        determineFormFocus(currNode);
        return currNode;
    }

    /**
     * Only direct children are searched, names match case-sensitively, and null is returned when
     * none match.
     */
    protected Node findChildNode(Node currNode, String tagName) {
        Node nextNode = currNode.getFirstChild();
        while (nextNode != null && !nextNode.getNodeName().equals(tagName)) {
            nextNode = nextNode.getNextSibling();
        }
        return nextNode;
    }

    protected void addVariableToValues(Node currNode) throws Exception {

        // The node must be an Element; DOM getAttribute yields an empty string for a missing
        // attribute, so the length checks decide whether a variable is referenced.
        Element currElem = (Element) currNode;
        String ctx = currElem.getAttribute("VARCONTEXT");
        String var = currElem.getAttribute("VARNAME");
        if (ctx != null && var != null && ctx.length() > 0 && var.length() > 0) {
            
            VariableReference varRef = new VariableReference(ctx, var);

            // find the Variable to which this node references
            Variable variable = ProcessFlowHelper.findVariable(varCtxs, varRef);

            // An unresolved reference is logged and thrown, which propagates out of
            // processDocFormElement and stops the form walk.
            if (variable == null) {
                _log.write(Log.ERROR,"ElementProcessor.addVariableToValue Exception, VARIABLE NOT FOUND: " + varRef);
                throw new Exception("ElementProcessor.addVariableToValue Exception, VARIABLE NOT FOUND: " + varRef);
            }
            String resolvedVar = variable.getValue();

            // all VARIABLES will end up in the valueElems
            HashMap valuesElems = dfe.getValuesElems();
            // Keyed by the reference's string form, so a variable named by several nodes keeps a
            // single entry.
            valuesElems.put(varRef.toString(), resolvedVar);

            // the ones which involve dates also end up in the pickerElems
            if (variable instanceof DateVariable) {
                dfe.getPickerElems().add(variable);
            }

        }

    }

    protected void determineFormFocus(Node currNode) {

        // Only the first qualifying node in the walk sets the focus; once it is set, later nodes
        // leave it alone.
        if (dfe.getFormFocus() == null) {

            Element currElem = (Element) currNode;
            String varName = currElem.getAttribute("VARNAME");
            if (varName == null || varName.equals(""))
                return;

            String nodeName = currNode.getNodeName();

            // ffts.number gives how many tags are listed as ffts.1 to ffts.N; a node whose name
            // matches any of them, ignoring case, takes the focus.
            int fftsNumber = new Integer(_coreCfg.cfg.getProperty("ffts.number"));
            for (int i = 0; i < fftsNumber; i++) {
                String configTag = _coreCfg.cfg.getProperty("ffts." + (i+1)).trim();
                if (nodeName.equalsIgnoreCase(configTag)) {
                    dfe.setFormFocus(varName);
                }
            }

            // Tags listed under fftv.1 to fftv.N take the focus only when the node's VISIBLE
            // attribute is true, ignoring case.
            int fftvNumber = new Integer(_coreCfg.cfg.getProperty("fftv.number"));
            for (int i = 0; i < fftvNumber; i++) {
                String configTag = _coreCfg.cfg.getProperty("fftv." + (i+1)).trim();
                if (nodeName.equalsIgnoreCase(configTag)) {
                    String visible = currElem.getAttribute("VISIBLE");
                    if (visible.equalsIgnoreCase("true")) {
                        dfe.setFormFocus(varName);
                    }
                }
            }

        }

    }

    private int getLogLevel(Configuration cfg){
        // Uses the same configuration key as DocFormElementProcessor, so both log at one level.
        int logLevel = new Integer(cfg.getProperty("debug.com.flowbuilder.processflow.DocFormElementProcessor")).intValue();
        return logLevel;
    }

}
