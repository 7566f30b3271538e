package com.norrivex.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringReader;
import java.io.StringWriter;
import org.xml.sax.InputSource;

/**
 * Parses XML text into a DOM and writes a DOM subtree back as XML text. Parsing ignores
 * namespaces and drops comments, so the document's first child is its root element.
 */
public class XMLHandler {

	private Document doc = null;

	public static Document XMLtoDOM(String xmlText) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setIgnoringComments(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));
	}

	public void parseXML(String xmlText) throws Exception {
		doc = XMLtoDOM(xmlText);
	}

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	/**
	 * Appends elem and its subtree to buf as XML, without an XML declaration, indented when
	 * indent is true, and returns buf.
	 */
	public StringBuffer convertDOMtoXML(Element elem, StringBuffer buf, boolean indent) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(elem), new StreamResult(out));
		return buf.append(out.toString());
	}
}
