package com.norrivex.processflow;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;
import com.norrivex.variables.FormulaHandler;
import com.norrivex.variables.FunctionManager;
import com.norrivex.variables.VariableContext;
import com.hakansoft.Formula.Formula;
import com.hakansoft.Formula.FormulaEngine;
import com.hakansoft.Formula.Variant;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Generate the XML for variables in form generating process
 **/
public class ElementProcessorFormVariable extends ElementProcessor {

	/**
	 * Constructor
	 * @param		varCtxs				HashMap of variable contexts
	 * @param		dfe					DocFormElementProcessor that we will append the dynamically generated
	 * 									nodes to
	 * @param		cfg					The configuration
	 * @param		coreCfg				The core configuration
	 * @param		log					Log file for module logging
	 */
	public ElementProcessorFormVariable(HashMap varCtxs, DocFormElementProcessor dfe, Configuration cfg, CoreConfigDS coreCfg, Log log) 
	{
		super(varCtxs, dfe, cfg, coreCfg, log);
	}


	/**
	 * Replace the content of the element with the resolved variable value
	 * @param 		currNode			Current Node
	 * @return							The node with the appended text
	 * @exception 	Exception			Any errors that occur
	 */
	@Override
	public Node process(Node currNode) throws Exception {
		Globals.log.write(logLevel, "ElementProcessorFormVariable.process");
		super.process(currNode);
		Element currElem = (Element) currNode;
		String ctx		 = currElem.getAttribute("VARCONTEXT");
		String var		 = currElem.getAttribute("VARNAME");
		String resolvedVar = "";
		
		String formatExpr = currElem.getAttribute("EXPR");
		// DOM returns an empty string for a missing attribute, so an absent EXPR takes this
		// branch. VARCONTEXT and VARNAME are then used to look up the value; with an EXPR they
		// appear only in the log line.
		if (formatExpr == null || formatExpr.equals("")) {
			// A VARCONTEXT that is not a key of varCtxs yields null here, and the getVariable call
			// below then fails.
			VariableContext varCtx = (VariableContext) varCtxs.get(ctx);
			boolean roundNumber = true;
			// The tag name is matched case-insensitively. Only FORM_EDITBOX passes false to
			// getDisplayValue; every other element passes true.
			if (currElem.getNodeName().equalsIgnoreCase("FORM_EDITBOX"))
				roundNumber = false;
			resolvedVar = varCtx.getVariable(var).getDisplayValue(roundNumber);
		} else {
			// A new engine and FunctionManager are built for every element that carries an EXPR.
			FormulaEngine fe = new FormulaEngine(new FormulaHandler(varCtxs, _log, new FunctionManager(_log)));
			Formula f = fe.createFormula(formatExpr);
			Variant v = f.evaluate();
			resolvedVar = v.toString();	
		}
		Globals.log.write(logLevel, "ElementProcessorFormVariable.resolved variable " + ctx + "." + var + " as: " + resolvedVar);
		// Remove the current children (backwards, since the NodeList is live)
		NodeList nl = currElem.getChildNodes();
		if (nl != null) {
			for (int n = nl.getLength() - 1; n >= 0; n--) {
				currElem.removeChild(nl.item(n));
			}
		}
		// Add a new text node
		Text textNode 	 = currNode.getOwnerDocument().createTextNode(resolvedVar);
		currNode.appendChild(textNode);
		return currNode;
	}
}
