package com.norrivex.frameworks;

import com.norrivex.datastructures.NavigationControl;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// A simple extension to the ControllerServlet
// Builds a DOM for each request and transforms it with an XSL stylesheet
public abstract class XSLServlet extends ControllerServlet {
	/**
	 * One factory is shared by all instances. Each request builds its own Transformer from it.
	 */
	private static TransformerFactory transformerFactory = TransformerFactory.newInstance(); 

	public final void doGetSpecifics(HttpServletRequest req, HttpServletResponse resp, HashMap urlParams)  
	throws Exception { 
		 
		HttpSession sess = req.getSession();
		Document doc = createDOM(sess);
        String nextServlet = get(req, resp, sess, urlParams, doc);
		// Stores the document created above unless get replaced it through resetDOM, so the
		// session's document is the one later extended and transformed.
		if (sess.getAttribute("OutputDOM")==null) sess.setAttribute("OutputDOM", doc);
		
		if (nextServlet!=null) {
			// Register the target in the  ControllerServlet and return
			addAllowableURL(sess,nextServlet);
			// Now redirect to the next location
			redirectRequest(nextServlet,req,resp);
		}
		else {
			// Navigation elements are added only when rendering, so they are appended after
			// anything get or post wrote.
			addFinalElementsToDOM(req, resp, sess);
			transformDOM(req, resp, sess);
		}
	}

	public final void doPostSpecifics(HttpServletRequest req, HttpServletResponse resp, HashMap urlParams)  
	throws Exception { 
		HttpSession sess = req.getSession();
		Document doc = createDOM(sess);
        String nextServlet = post(req, resp, sess, urlParams, doc);
		if (sess.getAttribute("OutputDOM")==null) sess.setAttribute("OutputDOM", doc);

		if (nextServlet!=null) {
			// Register the target in the  ControllerServlet and return
			addAllowableURL(sess,nextServlet);
			// Now redirect to the next location
			redirectRequest(nextServlet,req,resp);
		}
		else {
			addFinalElementsToDOM(req, resp, sess);
			transformDOM(req, resp, sess);
		}
	}
	
	private final void addFinalElementsToDOM(HttpServletRequest req, HttpServletResponse resp, HttpSession sess) throws Exception
	{
		// Works on whatever document is under OutputDOM, which must have a root element.
		Document doc = (Document) sess.getAttribute("OutputDOM");
		// If there is a navigation control in the session then dump it into the DOM
		Element docElem = doc.getDocumentElement();
		NavigationControl nc = (NavigationControl)sess.getAttribute("NAVIGATION_CONTROL");
		if (nc!=null) {
			Element elem = doc.createElement("NavigationControl"); docElem.appendChild(elem);	
			elem.setAttribute("BackType", String.valueOf(nc.backType));
			elem.setAttribute("BackURL", nc.backURL);
			elem.setAttribute("BackAltTag", nc.backAltTag);
			elem.setAttribute("NextType", String.valueOf(nc.nextType));
			elem.setAttribute("NextURL", nc.nextURL);
			elem.setAttribute("NextAltTag", nc.nextAltTag);
		}			
	}
	
	
	private final void transformDOM(HttpServletRequest req, HttpServletResponse resp, HttpSession sess) throws Exception { 
		Configuration cfg = Globals.cfg;
		PrintWriter pw = resp.getWriter();
		Document doc = (Document) sess.getAttribute("OutputDOM");
		// Dumps the DOM only when debug.xml is "true", in any case.
		if (cfg.getProperty("debug.xml").equalsIgnoreCase("true")) {
			FlowUtils.debugXML(doc, this.getClass().getName(), cfg);
		}
		File xslFile = FlowUtils.findXSLFile(getXSLName(sess)+".xsl",cfg);
		Reader xslReader = new BufferedReader(new FileReader(xslFile));
		try {
			Source xmlSource = new DOMSource(doc);
			// Get and apply the stylesheet
			Source xslSource = new StreamSource(xslReader);
			// The system id lets relative includes, imports and document() calls resolve against the
			// stylesheet's folder.
			xslSource.setSystemId(xslFile.getAbsolutePath());
			Transformer trans;
			// The shared factory is not thread-safe, so stylesheets are compiled one at a time.
			synchronized (transformerFactory) { trans = transformerFactory.newTransformer(xslSource); }
			trans.transform(xmlSource, new StreamResult(pw));
		} finally {
			xslReader.close();
		}
		// Closing the writer ends the response, so nothing can be written after the transform.
		pw.close();
	}
	
	private final Document createDOM(HttpSession sess) throws ServletException { 
		Document doc = new DocumentImpl();
		sess.setAttribute("OutputDOM", doc);
        Element docEl = doc.createElement("XSLServlet"); 
        // Every DOM creation takes the next request number, whether or not the request ends in a
        // redirect.
        docEl.setAttribute("RequestNo",String.valueOf(FlowUtils.getNextRequestNo(sess))); 
        docEl.setAttribute("JSESSIONID",sess.getId()); 
        doc.appendChild(docEl);
		return doc;
	}
	
	// Writes the error message and the request parameters into the session DOM
	protected final void setError(HttpServletRequest req, HttpSession sess, String errMsg, String formControl)  
	throws ServletException {

		Document doc = (Document) sess.getAttribute("OutputDOM");
		if (doc==null) throw new ServletException("No DOM found in session");
		Element docElem = doc.getDocumentElement();
		// resetDOM leaves a document with no root, so setError throws until a root is added.
		if (docElem==null) throw new ServletException("No document element found in OutputDOM");
		// A null formControl keeps any focusField already set.
		if (formControl!=null) docElem.setAttribute("focusField", formControl);
		// Set a return node to signify error
		NodeList nl = docElem.getElementsByTagName("retnote");
		// There is only ever one retnote, and later errors replace its text.
		if (nl.getLength()==0) {
			Element retElem = doc.createElement("retnote"); 		
			docElem.appendChild(retElem);
			retElem.setAttribute("app",FlowConstants.XSL_XML_APP);
			retElem.setAttribute("comp","");
			retElem.setAttribute("inst","");
			Text retText = doc.createTextNode(errMsg);
			retElem.appendChild(retText);			
		}
		else {
			Node retNode = nl.item(0);
			Node retTextNode = retNode.getFirstChild();
			if (retTextNode==null) {
				Text retText = doc.createTextNode(errMsg);
				retNode.appendChild(retText);			
			} else {
				retTextNode.setNodeValue(errMsg);
			}
			
		}
		// Add the request parameters as reask fields
		Enumeration paramNames = req.getParameterNames();
		if (paramNames!=null) {
			while (paramNames.hasMoreElements()) {
				String param = (String)paramNames.nextElement();
				Element reaskElem = doc.createElement("reask"); 		
				docElem.appendChild(reaskElem);
				reaskElem.setAttribute("name",param);
				reaskElem.setAttribute("value",req.getParameter(param));
			}
		}
		// Store the updated DOM in the session
		sess.setAttribute("OutputDOM", doc);
	}
	
	/**
	 * The new document has no root element. The caller must add one before setError or rendering,
	 * which both read the document element.
	 */
	protected final Document resetDOM(HttpSession sess) throws ServletException { 
		DocumentImpl newDoc = new DocumentImpl();
		sess.setAttribute("OutputDOM", newDoc);
		return newDoc;				
	}
	
	/**
	 * Override to choose the stylesheet per session. By default the session is ignored.
	 */
	protected String getXSLName(HttpSession sess) { return getXSLName(); }

	protected abstract String post(HttpServletRequest req, HttpServletResponse resp, HttpSession sess, HashMap urlParams, Document doc) throws Exception;	
	protected abstract String get(HttpServletRequest req, HttpServletResponse resp, HttpSession sess, HashMap urlParams, Document doc) throws Exception;
	protected abstract String getXSLName();
	protected abstract boolean isPageAllowed();	
}
