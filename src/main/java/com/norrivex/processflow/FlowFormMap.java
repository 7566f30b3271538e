/*
 * Builds a navigation tree of forms from a flow-definition XML document and moves a current-form
 * cursor through it. The constructor finds the DOCFORMSUITE and roots the tree at the Home form.
 * It then adds a node for each LINK under each form's first SUBMIT, recursively. nextForm,
 * prevForm and setCurrentFormID move currentFormNode through the tree in pre-order and set visited
 * flags; conditional links are decided by evaluating a variable looked up in varCtxs.
 * getXMLForForm renders the tree as a SITEMAP element with edit URLs, while reinitVars and
 * getVisitedDocForms walk a deep copy of the document along the same links, tracking the chain of
 * links in a LinkQueue.
 */
package com.norrivex.processflow;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.datastructures.FlowFormMapLinkDS;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;
import com.norrivex.variables.VariableReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class FlowFormMap implements Serializable
{
	/**
	 * Tree whose nodes each hold a FlowFormMapLinkDS, rooted at Home; it stays null when the flow
	 * has no Home form, and every navigation method reads its root.
	 */
	protected DefaultTreeModel map         			 = null;
	protected Document         flowDefDoc            = null;
	/**
	 * Maps context names to VariableContext objects; conditional links look up their conditionCtx
	 * here.
	 */
	protected HashMap          varCtxs                = null;
	/**
	 * Cursor moved by nextForm, prevForm and setCurrentFormID; getCurrentFormID and addXMLElement
	 * read it to know which form is current.
	 */
	protected DefaultMutableTreeNode currentFormNode  = null;
	/**
	 * Suite element of the latest deep copy made by reinitVars or getVisitedDocForms; the traverse
	 * methods resolve every link target in it, so it must be set before they run.
	 */
	protected Element          copydocFormSuiteElem   = null;
	protected Element          docFormSuiteElem       = null;
	protected Element          homeDocFormElem       = null;
	/**
	 * totalVars and usedVars are rebuilt on each reinitVars call: totalVars gets the variables of
	 * every reached form, usedVars only those of forms whose link chain evaluates true.
	 */
	protected ArrayList        totalVars              = null;
	protected ArrayList        usedVars               = null;
	/**
	 * Replaced by each getXMLForForm call and filled with one edit URL per visited, non-current
	 * entry, in tree order.
	 */
	protected ArrayList        mapURLs                = null;
	protected String           servletUrl             = null;
	protected int              logLevel;

	protected String webapp               = null;
	/**
	 * Both flags are passed as getNextNode's siblingOnly argument: siblingOnly (true) skips a
	 * node's children, accessChild (false) lets the walk descend into them.
	 */
	protected boolean siblingOnly          = true;
	protected boolean accessChild          = false;

	protected Log				_log;
	protected Configuration _cfg;
	
	/**
	 * Leaves map and homeDocFormElem null; showMap then reports that no map exists and
	 * getVisitedDocForms returns null.
	 */
	public FlowFormMap() throws Exception
	{
	}

	public FlowFormMap(Document flowDefDoc, HashMap varCtxs, Configuration cfg, Log log) throws Exception
	{
		this.webapp     = webapp;
		this.flowDefDoc = flowDefDoc;
		this.varCtxs    = varCtxs;
		// Base of every edit URL built in addXMLElement.
		this.servletUrl = "ProcessFlow"; 		
		_cfg	= cfg;
		_log	= log;

		// Must follow the _cfg and _log assignments above, since getLogLevel reads both; log must
		// not be null because it is written to right after.
		logLevel = getLogLevel();		
		
		_log.write(logLevel, "FlowFormMap constructor: ");
		
		NodeList nl = flowDefDoc.getElementsByTagName("DOCFORMSUITE");
		if (nl == null) {
			_log.write(Log.ERROR,"FlowFormMap Error in constructor:");
			_log.write(Log.ERROR,"No docFormSuite element defined!");
			throw new Exception("No docFormSuite defined in flow!");
		}

		// Only the first DOCFORMSUITE is used; later ones are ignored.
		docFormSuiteElem  = (Element)nl.item(0);
		
		NodeList docFormNodes = docFormSuiteElem.getElementsByTagName("DOCFORM");
		homeDocFormElem = null;
		for(int n=0; n < docFormNodes.getLength(); n++) {
			Element nthDocForm = (Element) docFormNodes.item(n);
			// Matching ignores case, so an ID of "HOME" also becomes the root.
			if (nthDocForm.getAttribute("ID").equalsIgnoreCase(getHomeFormID())) {
				homeDocFormElem = nthDocForm;
				break;
			}
		}
	
		// Without a Home form map stays null, which showMap reports as "No map found".
		if (homeDocFormElem != null) {
			FlowFormMapLinkDS homeLink  = new FlowFormMapLinkDS();
			homeLink.linkForm           = getHomeFormID();
			// The root starts visited, so getLastFormID and the sitemap treat Home as already
			// reached.
			homeLink.visited            = true;
			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(homeLink);
			map = new DefaultTreeModel(rootNode);
			currentFormNode             = rootNode;
			// A form linked from several forms gets a separate node under each of them.
			buildFormMap(homeDocFormElem, rootNode);
		}
		
		_log.write(logLevel, "FlowFormMap map: ");
		_log.write(logLevel, showMap().toString());
	}

	public boolean isFirstForm()
	{
		// Compares node identity with the root, not form IDs, so a second node for Home elsewhere
		// in the tree does not count.
		if (currentFormNode != null && currentFormNode == (DefaultMutableTreeNode)map.getRoot()) {
			return true;
		}
		return false;
	}

	public boolean hasForms() {		
		boolean ret = false;
		Document flowDef = getFlowDefDoc();
		if (flowDef != null) {		
			// Same case-insensitive Home lookup as the constructor; it reads docFormSuiteElem,
			// which the constructor set from this document.
			NodeList docFormNodes = docFormSuiteElem.getElementsByTagName("DOCFORM");
			for(int n=0; n < docFormNodes.getLength(); n++) {
				Element nthDocForm = (Element) docFormNodes.item(n);
				if (nthDocForm.getAttribute("ID").equalsIgnoreCase(getHomeFormID())) {
					ret = true; 
					break;
				}
			}
			return ret;
		}
		else
			return ret;
	}

	public String getHomeFormID()
	{
		return "Home";
	}

	public Document getFlowDefDoc()
	{
		return flowDefDoc;
	}

	public ArrayList getMapURLs()
	{
		return mapURLs;
	}
	
	public String getCurrentFormID()
	{
		FlowFormMapLinkDS link = (FlowFormMapLinkDS)currentFormNode.getUserObject();
		return link.linkForm;
	}

	public void setCurrentFormID(String formId) throws Exception
	{
		setCurrentFormID(formId, false);
	}

  /**
   * Moves the cursor to the first node in pre-order whose form ID matches ignoring case, so a form
   * present in several branches resolves to the earliest one; a null or empty formId resets the
   * cursor to the root. Throws when no node matches.
   */
  public void setCurrentFormID(String formId, boolean jumpForwards) throws Exception
	{
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) map.getRoot();
		if(formId != null && !formId.equals(""))  {
			ArrayList linksInOrder = new ArrayList();
			boolean found = false;
			// This enumeration is reused after the break below, so both loops must share it.
			Enumeration nodes = rootNode.preorderEnumeration();
			while(nodes.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				FlowFormMapLinkDS link = (FlowFormMapLinkDS) node.getUserObject();
				linksInOrder.add(link);
				if (formId.equalsIgnoreCase(link.linkForm)) {
					currentFormNode = node;
					found = true;
					break;
				}
			}
			if (!found) {
				_log.write(Log.ERROR,"FlowFormMap.setCurrentFormID() exception: ");
				_log.write(Log.ERROR,"Form: " + formId + " not found");
				throw new Exception("Form: " + formId + " not found");
			}


      // if jumpForwards is true, each link up to and including the chosen form
      // is marked visited according to its own condition.
      if (jumpForwards)
      {
        // Each link is judged on its own condition only, not its ancestors'; e.g. with pre-order
        // Home, A, B, target B, A's condition false and B unconditional, A ends unvisited and B
        // visited.
        for(int n=0; n < linksInOrder.size(); n++) {
          FlowFormMapLinkDS link = (FlowFormMapLinkDS) linksInOrder.get(n);
          link.visited = evaluateLink(link);
        }
      }

      // remove all chalking of visited nodes after the chosen form
      while(nodes.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
        FlowFormMapLinkDS link = (FlowFormMapLinkDS) node.getUserObject();
        link.visited = false;
      }
		}
		else {
			currentFormNode = rootNode;
		}
	}

	/**
	 * Advances to the next reachable form in pre-order, marks it visited and returns its ID;
	 * returns null without moving the cursor when the tree is exhausted.
	 */
	public String nextForm() throws Exception
	{
		_log.write(logLevel, "FlowFormMap nextForm()");

		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) map.getRoot();
		if(currentFormNode == null) {
			FlowFormMapLinkDS link  = (FlowFormMapLinkDS) rootNode.getUserObject();
			currentFormNode     = rootNode;
			link.visited        = true;
			_log.write(logLevel, "FlowFormMap nextForm is: " + link.linkForm + " UNCONDITIONAL");
			return link.linkForm;
		}

		// With accessChild false the first candidate is the current node's first child, falling
		// back to the next sibling of it or of an ancestor.
		DefaultMutableTreeNode nextNode  = getNextNode(currentFormNode, accessChild);
		while(nextNode != null) {

			FlowFormMapLinkDS link = (FlowFormMapLinkDS) nextNode.getUserObject();
			if(!link.conditional) {
				// link is unconditional
				currentFormNode = nextNode;
				link.visited    = true;
				_log.write(logLevel, "FlowFormMap nextForm is: " + link.linkForm + " UNCONDITIONAL");
				return link.linkForm;
			}

			// link is conditional
			VariableContext varCtx = (VariableContext)varCtxs.get(link.conditionCtx);
			Variable variable      = varCtx.getVariable(link.conditionVarName);
			// Evaluated on every call, so the outcome follows the variable's value at that moment.
			boolean result         = variable.evaluate();
			_log.write(logLevel, "FlowFormMap nextForm evaluating: " + varCtx.getName() + "." + variable.getName() + " value is: " + result);
			if(result) {
				// link is accessible and is true
				currentFormNode = nextNode;
				link.visited    = true;
				_log.write(logLevel, "FlowFormMap nextForm is: " + link.linkForm);
				return link.linkForm;
			}
			// A failed link skips its whole subtree; e.g. Home has children A (false condition,
			// child A1) and B: from Home, A fails, A1 is skipped and B is returned.
			nextNode = getNextNode(nextNode, siblingOnly);
		}
		return null;//if we have not returned anything yet, then there are no more nodes and we're done with the flow.
	}

	/**
	 * Steps back to the nearest visited node before the current one in pre-order, unmarking the
	 * form being left, and falls back to Home when none is found.
	 */
	public String prevForm()
	{
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) map.getRoot();

		// collect the nodes in pre-order
		ArrayList nodesInOrder = new ArrayList();
		Enumeration nodes = rootNode.preorderEnumeration();
		while(nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			nodesInOrder.add(node);
		}

		FlowFormMapLinkDS currentFormLink = (FlowFormMapLinkDS)currentFormNode.getUserObject();
		boolean found = false;
		int startAt = -1;

		// Searches from the end, so with duplicate form IDs the last matching node in pre-order is
		// the start point, whichever of them is the cursor.
		for(int j = nodesInOrder.size()-1; j > -1; j--) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodesInOrder.get(j);
			FlowFormMapLinkDS link = (FlowFormMapLinkDS) node.getUserObject();
			if(currentFormLink.linkForm.equalsIgnoreCase(link.linkForm)) {
				found = true; // this is the node we want
				// Afterwards getLastFormID and the sitemap no longer report the form being left as
				// reached.
				currentFormLink.visited = false; // we don't want to use this fwd
				startAt = j; // this is where we start looking backwards
				break;
			}
		}

		if (!found) {
			_log.write(Log.ERROR,"FlowFormMap.prevForm() exception: ");
			_log.write(Log.ERROR,"Form: " + currentFormLink.linkForm + " not found");
			currentFormNode     = (DefaultMutableTreeNode)map.getRoot();
			currentFormLink = (FlowFormMapLinkDS) currentFormNode.getUserObject();
			_log.write(logLevel, "FlowFormMap prevForm is: " + currentFormLink.linkForm);
			return currentFormLink.linkForm;
		}

		// now work backwards from the current node and return the first visited node.
		for(int j = startAt-1; j > -1; j--) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodesInOrder.get(j);
			FlowFormMapLinkDS link = (FlowFormMapLinkDS) node.getUserObject();
			if(link.visited) {
				currentFormNode = node;
				_log.write(logLevel, "FlowFormMap prevForm is: " + link.linkForm);
				return link.linkForm;
			}
		}

		// No visited node precedes the current one, so the cursor returns to Home.
		currentFormNode = (DefaultMutableTreeNode)map.getRoot();
		currentFormLink = (FlowFormMapLinkDS) currentFormNode.getUserObject();
		_log.write(logLevel, "FlowFormMap prevForm is: " + currentFormLink.linkForm);
		return currentFormLink.linkForm;
	}

	/**
	 * Returns the form of the last visited node in pre-order, or null when no node is visited.
	 */
	public String getLastFormID()
	{
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) map.getRoot();

		ArrayList nodesInOrder = new ArrayList();
		Enumeration nodes = rootNode.preorderEnumeration();
		while(nodes.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			nodesInOrder.add(node);
		}

		for(int j = nodesInOrder.size()-1; j > -1; j--) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodesInOrder.get(j);
			FlowFormMapLinkDS link = (FlowFormMapLinkDS) node.getUserObject();
			if(link.visited) {
				_log.write(logLevel, "FlowFormMap lastFormID is: " + link.linkForm);
				return link.linkForm;
			}
		}
		return null;
	}
	
	public StringBuffer showMap() 
	{
		return showMap(false);
	}
	
	/**
	 * One line per node in pre-order numbered from 0, e.g. "0 link: (Home)  visited: true";
	 * conditional links add " if " and the raw condition. HTML mode wraps each line in table row
	 * cells without an enclosing table; text mode starts each with a newline.
	 */
	public StringBuffer showMap(boolean showAsHTML)
	{
		StringBuffer out = new StringBuffer();
		if (map != null) {		
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) map.getRoot();
			Enumeration nodes = rootNode.preorderEnumeration();
			int m=0;
			while(nodes.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				FlowFormMapLinkDS link = (FlowFormMapLinkDS) node.getUserObject();
				if (showAsHTML) out.append("<tr><td>");
				else out.append("\n");
				out.append(m++); out.append(" link: (");out.append(link.linkForm); out.append(") ");
				if (link.conditional) { out.append(" if ");  out.append(link.condition); }
				out.append(" visited: "); out.append(link.visited);
				if (showAsHTML) out.append("</td></tr>");
			}
		} else {
			out.append("No map found. Either the Home form is not defined or there are no forms in the flow definition.");
		}
		return out;
	}
		
	/**
	 * Lists every node of the tree in pre-order as SITEMAP_ELEMENT children of a new SITEMAP
	 * element; map must not be null.
	 */
	public Element getXMLForForm(Document formDoc, int csid)
	{
		mapURLs = new ArrayList();
		Element rootElem = formDoc.createElement("SITEMAP");
		// copy the FlowFormMap flag from the flow definition onto the sitemap
		Element flowEl = flowDefDoc.getDocumentElement();
		if(flowEl.hasAttribute("FlowFormMap")) {
			rootElem.setAttribute("FlowFormMap", flowEl.getAttribute("FlowFormMap"));
		}
		
		// Passing null returns the root, so the walk starts at Home.
		DefaultMutableTreeNode nextNode  = getNextNode(null, accessChild);
		
		while(nextNode != null) {
			FlowFormMapLinkDS link = (FlowFormMapLinkDS) nextNode.getUserObject();
			addXMLElement(formDoc, csid, rootElem, link, false);
			if(link.conditional) {
				VariableContext varCtx = (VariableContext)varCtxs.get(link.conditionCtx);
				Variable variable      = varCtx.getVariable(link.conditionVarName);
				boolean  result        = variable.evaluate();
				// Every node in a failed link's subtree is emitted with EXPREVAL FALSE without
				// evaluating its own condition; the inner loop stops at the failed node's next
				// sibling (or the next node higher up), which the outer loop then handles.
				if(!result) {
					DefaultMutableTreeNode nextSibling = getNextNode(nextNode, siblingOnly);
					nextNode = getNextNode(nextNode, accessChild);
					while((nextNode != null) && (nextNode != nextSibling)) {
						link = (FlowFormMapLinkDS) nextNode.getUserObject();
						addXMLElement(formDoc, csid, rootElem, link, true);
						nextNode = getNextNode(nextNode, accessChild);
					}
				} else {
					nextNode = getNextNode(nextNode, accessChild);
				}
			} else {
				nextNode = getNextNode(nextNode, accessChild);
			}
		}
		return rootElem;	
	}
	
	private void addXMLElement(Document formDoc, int csid, Element rootElem, FlowFormMapLinkDS link, boolean failsCondition)
	{
		Element nthElem = formDoc.createElement("SITEMAP_ELEMENT");
		rootElem.appendChild(nthElem);
		nthElem.setAttribute("ID", link.linkForm);
    // NOT is always written as "false".
    nthElem.setAttribute("CONDITION", link.condition);
    nthElem.setAttribute("NOT", "false");
		nthElem.setAttribute("VISITED", String.valueOf(link.visited));
		// FALSE inside a failed subtree; otherwise TRUE or FALSE from the condition variable, or
		// N/A for an unconditional link.
		if (failsCondition) {
    	nthElem.setAttribute("EXPREVAL", "FALSE");		
		} else {
			if (link.conditional) {
      	VariableContext varCtx = (VariableContext)varCtxs.get(link.conditionCtx);
     		Variable variable      = varCtx.getVariable(link.conditionVarName);
     		boolean  result        = variable.evaluate();		
    		nthElem.setAttribute("EXPREVAL", String.valueOf(result).toUpperCase());
    	} else {
    		nthElem.setAttribute("EXPREVAL", "N/A");
    	}
		}
    
		// Compares by form ID, so every visited node sharing the current form's ID gets the
		// CURRENT marker instead of a URL.
		if(link.visited && !link.linkForm.equalsIgnoreCase(getCurrentFormID())) {
			// Example: csid 42 and form "Review" give "ProcessFlow?mode=edit&csid=42&form=Review".
			String url = servletUrl + "?mode=edit&csid=" + csid + "&form=" + link.linkForm;
			mapURLs.add(url);
			nthElem.setAttribute("URL", url);
			Element anchorElem = formDoc.createElement("A");
			nthElem.appendChild(anchorElem);
			anchorElem.setAttribute("HREF", url);
			Text tNode = formDoc.createTextNode(link.linkForm);
			anchorElem.appendChild(tNode);
		} else if(link.visited && link.linkForm.equalsIgnoreCase(getCurrentFormID())) { // adding a special node for the 'real current form'
			Element nameElem = formDoc.createElement("NAME");
			nthElem.appendChild(nameElem);
			nameElem.setAttribute("CURRENT", "true");
			Text textNode = formDoc.createTextNode(link.linkForm);
			nameElem.appendChild(textNode);
		} else {
			// Unvisited entries get an empty URL and a plain NAME child.
			nthElem.setAttribute("URL", "");
			Element nameElem = formDoc.createElement("NAME");
			nthElem.appendChild(nameElem);
			Text textNode = formDoc.createTextNode(link.linkForm);
			nameElem.appendChild(textNode);
		}
	}
	/**
	 * Resets each FlowDefinition variable that no form on a true link chain uses, directly or
	 * through its dependents, to its initial value.
	 */
	public void reinitVars(CoreConfigDS coreCfg) throws Exception
	{
		long timeStarted = System.currentTimeMillis();
	
		totalVars = new ArrayList();
		usedVars  = new ArrayList();

		LinkQueue queue             = new LinkQueue(varCtxs);

		FlowFormMapLinkDS homeLink  = new FlowFormMapLinkDS();
		homeLink.linkForm           = getHomeFormID();
		homeLink.conditional			 	= false;
		
		
		long timeStartedCopy = System.currentTimeMillis();
		DocumentImpl newDoc = new DocumentImpl();
		// Deep copy of the document's first child, so any change processDocForm makes during
		// traversal lands on the copy, not on flowDefDoc.
		newDoc.appendChild(newDoc.importNode(homeDocFormElem.getOwnerDocument().getFirstChild(), true));
		NodeList nl = newDoc.getElementsByTagName("DOCFORMSUITE");
		if (nl == null) {
			_log.write(Log.ERROR,"FlowFormMap Error in reinitVars:");
			_log.write(Log.ERROR,"No docFormSuite element defined!");
			throw new Exception("No docFormSuite defined in flow!");
		}

		// Shared with traverseReinit, which resolves every link target in this copy.
		copydocFormSuiteElem   = (Element)nl.item(0);		
		// page=true returns the Home form's first PAGE element; the traversal reads SUBMIT from
		// its parent.
		Element copyHomeDocFormElem = findDocFormElement(copydocFormSuiteElem, getHomeFormID(),true);
		long timeDurationCopy = System.currentTimeMillis() - timeStartedCopy;
		_log.write(logLevel, "FlowFormMap.reinitVars copying XML took: " + timeDurationCopy + "ms");
				
		traverseReinit(copyHomeDocFormElem, queue, homeLink, coreCfg);
	
		
		if(_log.isDebug(logLevel)) {
			_log.write(logLevel, "Variables used in form: ");
			debugVars(usedVars);
			_log.write(logLevel, "Total Variables: ");
			debugVars(totalVars);
		}
		
		// now we do the equivalent of an (total - used), where a variable
		// also counts as used if one of its dependents is used.

		ArrayList resetVars = new ArrayList();
		// Equal sizes skip the check and leave resetVars empty.
		if (totalVars.size() != usedVars.size()) {
    	Iterator it = totalVars.iterator();
    	while(it.hasNext()) {
    		VariableReference varRef = (VariableReference)it.next();
    		if (!isVariableUsed(varRef, usedVars))
    			resetVars.add(varRef);
    	}
    }
    
    if(_log.isDebug(logLevel)) {
			_log.write(logLevel, "Variables to be reset: ");

			debugVars(resetVars);
		}

		Iterator it = resetVars.iterator();
		while(it.hasNext()) {
			VariableReference varRef = (VariableReference)it.next();
			// Only variables of the FlowDefinition context (any case) are reset; other unused ones
			// are only logged.
			if (varRef.ctx.equalsIgnoreCase("FlowDefinition")) {
    		reinitVariable(resetVars, varRef);
    	}
		}
		long timeDuration = System.currentTimeMillis() - timeStarted;
		_log.write(logLevel, "FlowFormMap.reinitVars took: " + timeDuration + "ms");
		
	}
	
	
	/**
	 * E.g. if X lists Y as a dependent and Y is in usedVars, X counts as used. Throws when a
	 * reference names no known variable.
	 */
	protected boolean isVariableUsed(VariableReference varRef, ArrayList usedVars) throws Exception
	{
		if (usedVars.contains(varRef))
			return true;
			
		// check to see if this varRef is used by a variable directly
		// get the variable from the VariableReference
		Variable variable = ProcessFlowHelper.findVariable(varCtxs,varRef);
		
    if (variable == null) {
    	throw new Exception(varRef.toString() + " NOT FOUND!!");
    }
		
		HashMap depMap  = variable.getContext().getDepMap2();
		
		// Dependents are keyed by bare variable name within the variable's own context.
		ArrayList dependents = (ArrayList)depMap.get(variable.getName());

		// no more dependent variables means that this variable is not used
		// since we are already checked if this was in the usedVars list
		if (dependents == null)
			return false;

		// the variable is used if any of its dependents is used
		Iterator itr = dependents.iterator();
		while(itr.hasNext()){
			VariableReference dependentRef = (VariableReference)itr.next();
			// recursively check
			boolean thisVarUsed = isVariableUsed(dependentRef, usedVars);

			if (thisVarUsed)
				return true;
			
		}
		return false;
	}	

	/**
	 * A literal init sets both firm value and value to it; an init variable's value is copied
	 * instead; without an init both become null.
	 */
	public void reinitVariable(ArrayList resetVars, VariableReference varRef) throws Exception
	{
		_log.write(logLevel, "FlowFormMap.reinitVariable: " + varRef.toString());

		Variable variable = ProcessFlowHelper.findVariable(varCtxs,varRef);

    if(variable.hasInit()) {
    	String init = variable.getInitLiteral();
    	VariableReference initRef = variable.getInitVariable();
      if (init != null) {
      	_log.write(logLevel,"FlowFormMap.reinitVariable: " + varRef.toString() + " to: " + init);
       	variable.setFirmValue(init, true); // literal value
       	variable.setValue(init, true); // literal value
      }
      else {
      	if(resetVars.contains(initRef))
				// init variable is itself being reset first
				reinitVariable(resetVars, initRef);
      	// init variable has now been set
    		_log.write(logLevel,"FlowFormMap.reinitVariable: " + varRef.toString() + " to value of: " + initRef.toString());
    		Variable initVar = ProcessFlowHelper.findVariable(varCtxs, initRef);
      	
				// Read after the optional reset above, so a reset source yields its reset value
				// rather than its previous one.
				String resetTo = initVar.getValue();
				_log.write(logLevel,"FlowFormMap.reinitVariable: " + varRef.toString() + " to: " + resetTo);
				variable.setFirmValue(resetTo, true);
				variable.setValue(resetTo, true);
      }
    } else {
    	_log.write(logLevel,"FlowFormMap.reinitVariable: " + varRef.toString() + " to: null");
    	variable.setFirmValue(null, true);
    	variable.setValue(null, true);
    }

	}

	/**
	 * Returns the IDs of forms whose chain of links from Home evaluates true in the LinkQueue, in
	 * depth-first order; a form reached by several true chains appears once per chain. Returns
	 * null when there is no Home form.
	 */
	public ArrayList getVisitedDocForms() throws Exception
	{
		if (homeDocFormElem != null) {
			ArrayList forms = new ArrayList();
			
			LinkQueue queue             = new LinkQueue(varCtxs);
			FlowFormMapLinkDS homeLink  = new FlowFormMapLinkDS();
			homeLink.linkForm           = getHomeFormID();
			homeLink.conditional			 	= false;
			DocumentImpl newDoc = new DocumentImpl();
			newDoc.appendChild(newDoc.importNode(homeDocFormElem.getOwnerDocument().getFirstChild(), true));
			NodeList nl = newDoc.getElementsByTagName("DOCFORMSUITE");
			if (nl == null) {
				_log.write(Log.ERROR,"FlowFormMap Error in reinitVars:");
				_log.write(Log.ERROR,"No docFormSuite element defined!");
				throw new Exception("No docFormSuite defined in flow!");
			}
	
			copydocFormSuiteElem  = (Element)nl.item(0);
			Element copyHomeDocFormElem = findDocFormElement(copydocFormSuiteElem, getHomeFormID(),true);
			
			if (copyHomeDocFormElem != null)
				traverseGetForms(forms, copyHomeDocFormElem, queue, homeLink);
			
			return forms;
		}
		return null;
	}

	public void traverseGetForms(ArrayList forms, Element currElem, LinkQueue queue, FlowFormMapLinkDS link) throws Exception
	{
		// Added before the children are walked and removed after, so while a form's links are
		// followed the queue holds the links from Home down to it.
		queue.add(link);
		if (queue.evaluate()) {
			_log.write(logLevel, "getVisitedDocForms: link: " + link.linkForm + " condition: " + link.condition);
			forms.add(link.linkForm);
		}

		// currElem is a PAGE element; its parent is searched for the first SUBMIT, whose LINK
		// elements give the next forms.
		Element parentDocFormElem = (Element)currElem.getParentNode();
		
		NodeList nl  = parentDocFormElem.getElementsByTagName("SUBMIT");
		if(nl == null) {
			throw new Exception("No SUBMIT element when traversing FlowFormMap");
		}
		
		Element submitEl = (Element)nl.item(0);
		
		nl = submitEl.getElementsByTagName("LINK");
		for(int n=0; n < nl.getLength(); n++) {
			Element linkEl          = (Element) nl.item(n);
			FlowFormMapLinkDS nextLink = splitLink(linkEl);
			// Targets without a DOCFORM, or whose DOCFORM has no PAGE, come back null and are
			// skipped.
			Element docFormElem     = findDocFormElement(copydocFormSuiteElem, nextLink.linkForm,true);
			
			if (docFormElem != null)
				traverseGetForms(forms, docFormElem, queue, nextLink);
		}
		
		queue.remove(link);

	}
	
	
	
	/**
	 * Depth-first walk from Home over the copied suite that fills totalVars and usedVars and runs
	 * processDocForm on each reached form.
	 */
	public void traverseReinit(Element currElem, LinkQueue queue, FlowFormMapLinkDS link, CoreConfigDS coreCfg) throws Exception
	{
		if (link.conditional)
			_log.write(logLevel, "traverseReinit: link: " + link.linkForm + " condition: " + link.condition);
		else
			_log.write(logLevel, "traverseReinit: link: " + link.linkForm);
		
		queue.add(link);
			
		// Variables on the form are used if the chain of links
		// leading to the form evaluates to true

		// all variables on the form before it is processed
		ArrayList allVariablesOnForm = ProcessFlowHelper.findVariablesOnForm(currElem, coreCfg);

		// for generating depVars later used by the links.
		ProcessFlowHelper.processDocForm(varCtxs,currElem, _cfg, _log, coreCfg);

		// for finding the variables used on the form after
		// the form has been processed
		ArrayList variablesOnForm = ProcessFlowHelper.findVariablesOnForm(currElem, coreCfg);
		
		if (queue.evaluate()) {
			_log.write(logLevel, "link evaluates to true, adding variables on form: ");
			debugVars(variablesOnForm);
			usedVars.addAll(variablesOnForm);
		}
		
		// Every reached form contributes its pre-processing variables here whatever its chain
		// evaluates to.
		totalVars.addAll(allVariablesOnForm);
		
	
		
		Element parentDocFormElem = (Element)currElem.getParentNode();
		
		NodeList nl  = parentDocFormElem.getElementsByTagName("SUBMIT");
		if(nl == null) {
			throw new Exception("No SUBMIT element when traversing FlowFormMap");
		}
		
		Element submitEl = (Element)nl.item(0);
		
		nl = submitEl.getElementsByTagName("LINK");
		for(int n=0; n < nl.getLength(); n++) {
			Element linkEl          = (Element) nl.item(n);
			FlowFormMapLinkDS nextLink = splitLink(linkEl);
			Element docFormElem     = findDocFormElement(copydocFormSuiteElem, nextLink.linkForm,true);
			
			if (docFormElem != null)
				traverseReinit(docFormElem, queue, nextLink, coreCfg);
		}
		
		queue.remove(link);
	}
	
	/**
	 * A missing CONDITION attribute reads as "" through DOM getAttribute, making the link
	 * unconditional with null context and name. A condition with a dot is parsed by
	 * VariableReference; without one both parts become "Unknown".
	 */
	protected FlowFormMapLinkDS splitLink(Element linkEl)
	{
		FlowFormMapLinkDS link = new FlowFormMapLinkDS();
    link.condition = linkEl.getAttribute("CONDITION");
    link.linkForm  = linkEl.getAttribute("ID");
    
    if(link.condition != null && !link.condition.equals("")) {
    	link.conditional = true;
    	int idx = link.condition.indexOf(".");
    	if (idx != -1) {
    		VariableReference varRef = new VariableReference(link.condition);
    		link.conditionCtx          = varRef.ctx;
    		link.conditionVarName      = varRef.var;    	
    	} else {
    		link.conditionCtx     = "Unknown";
    		link.conditionVarName = "Unknown";
      }
    } else {
      link.conditionCtx     = null;
      link.conditionVarName = null;
    }
    return link;
  }

	/**
	 * Works on the whole DOCFORM (page=false), taking the first SUBMIT anywhere beneath it, and
	 * throws when there is none; links to missing forms are dropped.
	 */
	protected void buildFormMap(Element currElem, DefaultMutableTreeNode parent) throws Exception
	{
		NodeList nl  = currElem.getElementsByTagName("SUBMIT");
		if(nl == null || nl.getLength() == 0) {
			throw new Exception("No SUBMIT element when building FlowFormMap");
		}

		Element submitEl = (Element)nl.item(0);
		
		nl = submitEl.getElementsByTagName("LINK");		
		for(int n=0; n < nl.getLength(); n++) {			
      Element linkEl          = (Element) nl.item(n);      
      FlowFormMapLinkDS link     = splitLink(linkEl);
      Element docFormElem     = findDocFormElement(docFormSuiteElem, link.linkForm,false);
      if(docFormElem != null) {				
          DefaultMutableTreeNode childNode  = new DefaultMutableTreeNode(link);
          parent.add(childNode);
          buildFormMap(docFormElem, childNode);
      }      
    }    
	}

	/**
	 * Finds the first DOCFORM whose ID matches ignoring case; with page true it returns that
	 * form's first PAGE descendant instead, or null when it has none, since NodeList.item returns
	 * null past the end.
	 */
	protected Element findDocFormElement(Element docFormSuiteElem,String formId, boolean page)
	{
		Element  docFormElem   = null;
		NodeList docFormNodes  = docFormSuiteElem.getElementsByTagName("DOCFORM");
		for(int m=0; m < docFormNodes.getLength(); m++) {
    	Element nthElem = (Element)docFormNodes.item(m);
      if(nthElem.getAttribute("ID").equalsIgnoreCase(formId)) {
      	docFormElem = nthElem;
	      break;
      }
 		}

		//the element returned by this function should be the PAGE element that is the child of the DOCFORM.
		//since there can be more than one PAGE element, we only extrtact the first one.
		if((docFormElem != null) && page) {
			NodeList nl = docFormElem.getElementsByTagName("PAGE");
			if(nl != null) {
				docFormElem = (Element) nl.item(0);
			}
		}
		return docFormElem;
	}	
	
	protected int getLogLevel() {
		
		int logLevel=0;
		if (_log != null) { // only if logging		
			// The Integer constructor throws NumberFormatException when the property is absent or
			// not a number.
			logLevel = new Integer(_cfg.getProperty("debug.com.flowbuilder.processflow.FlowFormMap")).intValue();
		}
		return logLevel;
	}
	
	private void debugVars(ArrayList list)
	{
		Iterator itr = list.iterator();
		while(itr.hasNext()) {
			VariableReference varRef = (VariableReference)itr.next();
      _log.write(logLevel, varRef.toString());
    }
	}


	/**
	 * Unconditional links are always true; conditional ones return their variable's current
	 * evaluation.
	 */
	protected boolean evaluateLink(FlowFormMapLinkDS link) throws Exception
  {
    _log.write(logLevel, "FlowFormMap evaluateLink()");

    if(!link.conditional) {
      // link is unconditional
      return true;
    }

    // link is conditional
    VariableContext varCtx = (VariableContext)varCtxs.get(link.conditionCtx);
    Variable variable      = varCtx.getVariable(link.conditionVarName);
    return variable.evaluate();
  }

	// next node is the first child of the startNode (unless siblingOnly),
	// otherwise the next sibling of the startNode or of its nearest ancestor below the root.
	// If the startNode is null, the root is returned.
	private DefaultMutableTreeNode getNextNode(DefaultMutableTreeNode startNode, boolean siblingOnly)
	{
		_log.write(logLevel, "FlowFormMap getNextNode()");

		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) map.getRoot();

		if(startNode == null) {
			return rootNode;
		}
		DefaultMutableTreeNode nextNode = null;
		DefaultMutableTreeNode currNode = startNode;

		// descend to the first child
		if(!siblingOnly && !currNode.isLeaf()) {
			nextNode = ((DefaultMutableTreeNode)currNode.getFirstChild());
		}

		// go up the tree till we find a sibling
		while(nextNode == null) {
			nextNode = currNode.getNextSibling();
			if(nextNode != null) {
				break;
			}
			currNode = (DefaultMutableTreeNode)currNode.getParent();
			if(currNode == null) {
				break;
			}
			// Reaching the root ends the climb with null, which nextForm and getXMLForForm treat
			// as the end of the tree.
			if(currNode == rootNode) {
				break;
			}
		}
		return nextNode;
	}
}
