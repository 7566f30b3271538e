package com.norrivex.processflow;

import com.norrivex.datastore.FlowInstanceOutput;
import com.norrivex.datastore.FlowInstanceOutputVariables;
import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.datastructures.GenDocsInput;
import com.norrivex.datastructures.GenDocsOutput;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;
import com.norrivex.variables.VariableReference;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.LogKitLogger;
import org.apache.fop.apps.Driver;
import org.apache.log.Hierarchy;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.apache.log.format.PatternFormatter;
import org.apache.log.output.io.StreamTarget;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handle the document generation stage of flows
 *
 * <p>The Doc Generation function follows this process:<BR><UL>
 * <LI>Get the Document information from the formDoc
 * <LI>foreach document, process it and generate it in the requested formats</UL></p>
 **/
public class GenerateFlowDocuments {

	//Class to perform transformation of XML to other formats
	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	//Log level
	private int logLevel;
	//Element representing the <DOCUMENTSUITE> element in the flow file
	private Element docFlowElem = null;
	//The <DOCUMENT> nodes from the flow file
	private NodeList docNodes = null;
	private static int fileNum = 0;
	//Log file
	private Log _log = null;
	//Flow Builder Config Object
	private Configuration _cfg = null; 
	//Flags indicating if we should generate document in other formats
	private boolean isGenHTML = false;
	private boolean isGenRTF = false;
	private boolean isGenPDF = false;
	
	/**
	 * Constructor
	 * @param		log					Log file for logging
	 * @param		cfg					The configuration
	 */
	public GenerateFlowDocuments(Log log, Configuration cfg) {
		_cfg = cfg;
		_log = log;
	}
	
	//Logger
	private ConsoleLogger log = null;
	

	/**
	 * Read the flow for the given input and generate the documents
	 * @param 	gdi								The document generation input
	 * @param 	coreCfg							The core configuration
	 * @return									Any documents that were generated		
	 * @exception 	Exception							any exception that occurs
	 */
	public GenDocsOutput generateDocuments(GenDocsInput gdi, CoreConfigDS coreCfg) throws Exception {
		try {
			//2.  Some convenience variables and init
			ArrayList genDocs = new ArrayList();
			NodeList docFlowElems = gdi.getFlowDefDoc().getElementsByTagName("DOCUMENTSUITE");
			docFlowElem = (Element) docFlowElems.item(0);
			if (docFlowElem == null)
				return null;
			docNodes = docFlowElem.getElementsByTagName("DOCUMENT");
			if (docNodes == null)
				return null;
						
			FlowInstanceOutput fio = new FlowInstanceOutput(_log, _cfg);
			// All stored outputs for this CSID are deleted before anything is generated. If a
			// later document fails, only the outputs created before the failure remain.
			fio.deleteAllForCS(gdi.getCSID());
			String draft = null;
			Variable csStatus = null;
			// The draft value is EVAL for restricted input. Unrestricted input gets YES, or NO
			// when FlowInstance.Status equals the string "2".
			if (!gdi.isUnRestricted()) {
				//3ii. If this is a evaluation of an incomplete case supply the 
				//		Draft = "EVAL" parameter to the XSL
				
				draft = "EVAL";
			} else {
				// Get the FlowInstance Status to determine if it should be marked as draft
				// draft = "YES" means it has not been submitted yet so stamp it as a draft
				draft = "YES";
				csStatus = ProcessFlowHelper.findVariable(gdi.getCtxs(), new VariableReference("FlowInstance", "Status"));
				if (csStatus == null) {
					throw new Exception("GenDocsEJBObject.generateDocuments- No status found in FlowInstance context");
				}
				if (csStatus.getValue().equals(String.valueOf(FlowConstants.CS_STATUS_FINALISED))) {
					//Case is submitted, so pass draft as 'NO'
					draft = "NO";
				}	
				_log.write(getLogLevel(_cfg), "FlowInstance Status: " + csStatus.getValue());
			}
			int i = 0;
			//3.  Iterate through the set of documents to generate
			for (Iterator it = gdi.getDocs().iterator(); it.hasNext();) {
				i++;
				String next = (String) it.next();
				_log.write(getLogLevel(_cfg), "Documents to generate " + i + " = " + next);
				//3i.  Find the <DOCUMENT> element with an ID matching the one we're looking for
				Element docEl = findDocumentElement(next);
				
				if (docEl != null) {
					String docID = docEl.getAttribute("ID");
					String docURL = docEl.getAttribute("URL");
					String keywords = null;
					if (docEl.hasAttribute("KEYWORDS"))
						keywords = docEl.getAttribute("KEYWORDS").trim();
					
					
					// A DOCUMENT with a URL is stored byte-for-byte from disk under its own
					// MIME_TYPE attribute. It bypasses element processing, the level flags and the
					// transforms.
					if (docURL != null && !docURL.equals("")) {
						byte[] docBytes = null;
						String fullFileName = null;
						if (docURL.indexOf("documents/") != -1) {
							// if the URL is from the documents suite, build path from apps dir
							fullFileName = _cfg.getProperty("xml.appsdir") + docURL;
						} else {
							String staticContentDir = _cfg.getProperty("flowlistener.target.deployment.dir");
							// A bare file name is resolved per flow version. For example,
							// deployment dir /deploy, ExternalID 12, VersionID 3 and URL
							// form.pdf give /deploy/12/3/form.pdf. A URL with any slash is
							// appended to the deployment dir unchanged.
							if (docURL.indexOf("\\") == -1 && docURL.indexOf("/") == -1) {
								VariableContext varCtx = (VariableContext) gdi.getCtxs().get("FlowInfo");
								Variable varExternalId = varCtx.getVariable("ExternalID");
								Variable varVersionId = varCtx.getVariable("VersionID");
								
								fullFileName = staticContentDir + "/" + varExternalId.getValue() + "/" + varVersionId.getValue() + "/" + docURL;
							} else
								fullFileName = staticContentDir + docURL;
						}
						
						FileInputStream fi = new FileInputStream(fullFileName);
						_log.write(getLogLevel(_cfg), "available bytes: " + fi.available());
						docBytes = new byte[fi.available()];
						fi.read(docBytes);
						fi.close();
						
						FlowInstanceOutputVariables fiov = saveDocument(gdi, docBytes, docID, docEl.getAttribute("MIME_TYPE"), fio, keywords);
						genDocs.add(fiov);
					} else {
						
						// docEl is later the transformation source, so stylesheets can read
						// AppsDir from it.
						docEl.setAttribute("AppsDir", _cfg.getProperty("xml.appsdir"));
						_log.write(getLogLevel(_cfg), "Found " + docID);
						//3ii. Create a new processor for this doc
						_log.write(getLogLevel(_cfg), "Creating processor for " + docID);
						DocFormElementProcessor dfep = new DocFormElementProcessor(gdi.getCtxs(), gdi.getFlowDefDoc(), _cfg);
						DefaultTableModel dtm1 = (DefaultTableModel) coreCfg.elemProcessors.get("epd");     
						DefaultTableModel dtm2 = (DefaultTableModel) coreCfg.elemTagMappings.get("eptmd");  
						// Both tables must be present in the core configuration under these keys,
						// or no document can be processed.
						if (dtm1 == null || dtm2 == null)
							throw new Exception("Cannot find element processors for 'epd'/'eptmd'");
						
						HashMap processors = ProcessFlowHelper.allocProcessors(dfep, gdi.getCtxs(), dtm1, dtm2, _cfg, coreCfg, _log);
						dfep.setProcessors(processors);
						//3iii.  Process the document
						dfep.processDocFormElement(docEl);
						if(_cfg.getProperty("debug.xml").equalsIgnoreCase("true")){
							FlowUtils.debugXML(docEl.getOwnerDocument(), this.getClass().getName(), _cfg);
						}
						
						//3v.   Initialise the generation of documents
						initLevel(gdi.getLevel(), gdi);
					
						byte[] docBytes = null;
						//3vi.  If the document says it should be generated in other formats
						//		as well then add the appropriate Gen elements so that the
						//		generation code runs
						if (docEl.hasAttribute("PDF") || docEl.hasAttribute("RTF") || docEl.hasAttribute("HTML")) {
							Element newEl = null;
							if (docEl.hasAttribute("PDF") && docEl.getAttribute("PDF").equalsIgnoreCase("true")) {
								newEl = gdi.getFlowDefDoc().createElement("GEN_PDF");
								newEl.setAttribute("TEMPLATE", docEl.getAttribute("PDF_TEMPLATE"));                
								newEl.setAttribute("GENERATOR", "XSSEMBLER");                
								docEl.appendChild (newEl);
							}
							
							if (docEl.hasAttribute("RTF") && docEl.getAttribute("RTF").equalsIgnoreCase("true")) {
								newEl = gdi.getFlowDefDoc().createElement("GEN_RTF");
								newEl.setAttribute("TEMPLATE", docEl.getAttribute("RTF_TEMPLATE"));                
								docEl.appendChild (newEl);
							}
							
							if (docEl.hasAttribute("HTML") && docEl.getAttribute("HTML").equalsIgnoreCase("true")) {
								newEl = gdi.getFlowDefDoc().createElement("GEN_HTML");
								newEl.setAttribute("TEMPLATE", docEl.getAttribute("HTML_TEMPLATE"));                
								docEl.appendChild (newEl);
							}
						}
					
						//3vii. Start the generation
						FlowInstanceOutputVariables fiov = null;
						//A format is generated only if the Level enables it and the document
						//has exactly one matching GEN tag
						NodeList nl = docEl.getElementsByTagName("GEN_HTML");
						if (isGenHTML && nl.getLength() == 1) {
							_log.write(getLogLevel(_cfg), "About to generate HTML document for " + docID);
							// The type codes 4, 2 and 1 match the level bits for HTML, RTF and
							// PDF.
							docBytes = doTransform(FlowConstants.CS_OUTPUT_HTML, docEl, (Element) nl.item(0), draft, gdi);
							//Save the document and get the mimeType from the configuration
							String mimeType = _cfg.getProperty("generate.documents.mime.html");
							fiov = saveDocument(gdi, docBytes, docID, mimeType, fio, keywords);
							genDocs.add(fiov);
						}
						
						nl = docEl.getElementsByTagName("GEN_RTF");
						
						if (isGenRTF && nl.getLength() == 1) {
							_log.write(getLogLevel(_cfg), "About to generate RTF document for " + docID);
							FlowUtils.debugXML(docEl.getOwnerDocument(), this.getClass().getName(), _cfg);
							docBytes = doTransform(FlowConstants.CS_OUTPUT_RTF, docEl, (Element) nl.item(0), draft, gdi);
							//Save the document and get the mimeType from the configuration
							String mimeType = _cfg.getProperty("generate.documents.mime.rtf");
							fiov = saveDocument(gdi, docBytes, docID, mimeType, fio, keywords);
							genDocs.add(fiov);
						}
						
						nl = docEl.getElementsByTagName("GEN_PDF");
						
						if (isGenPDF && nl.getLength() == 1) {
							Element genEl = (Element) nl.item(0);
							_log.write(getLogLevel(_cfg), "About to generate PDF document for " + docID);
							//Do the XSL transformation from XML to XSL:FO first
							docBytes = doTransform(FlowConstants.CS_OUTPUT_PDF, docEl, genEl, draft, gdi);
							_log.write(getLogLevel(_cfg), "After XML:FO transformation we have:- " + new String(docBytes));
							//Once transformation has taken place, can do the XSL:FO -> PDF stage
							ByteArrayInputStream bis = new ByteArrayInputStream(docBytes);
							docBytes = makePDF(new InputSource(bis), docID, gdi, Driver.RENDER_PDF);
							//Save the document and get the mimeType from the configuration
							String mimeType = _cfg.getProperty("generate.documents.mime.pdf");
							fiov = saveDocument(gdi, docBytes, docID, mimeType, fio, keywords);
							genDocs.add(fiov);
						}
						
						nl = docEl.getElementsByTagName("GEN_PCL");
						
						// PCL has no level bit of its own, so it is produced whenever the PDF bit
						// is set and a single GEN_PCL exists. It goes through the same FO stage
						// with FOP renderer 6 instead of 1.
						if (isGenPDF && nl.getLength() == 1) {
							Element genEl = (Element) nl.item(0);
							_log.write(getLogLevel(_cfg), "About to generate PCL document for " + docID);
							//Do the XSL transformation from XML to XSL:FO first
							docBytes = doTransform(FlowConstants.CS_OUTPUT_PCL, docEl, genEl, draft, gdi);
							_log.write(getLogLevel(_cfg), "After XML:FO transformation we have:- " + new String(docBytes));
							ByteArrayInputStream bis = new ByteArrayInputStream(docBytes);
							docBytes = makePDF(new InputSource(bis), docID, gdi, Driver.RENDER_PCL);
							fiov = saveDocument(gdi, docBytes, docID, "application/pcl", fio, keywords);
							genDocs.add(fiov);
						}
					}
				
				}
				//Optionally run the garbage collector after every document
				if (_cfg.getProperty("performance.gendocs.gc").equalsIgnoreCase("true"))
					System.gc();
			}
			// The output is returned even when genDocs is empty.
			return new GenDocsOutput(gdi.getCSID(), genDocs);
		} catch (Exception e) {
			// The exception is logged here and rethrown unchanged.
			_log.printStackTrace(e);
			throw e;
		}
	}
	
	private int getLogLevel(Configuration cfg) {
		// The level is re-read from configuration on every call and cached in the logLevel field.
		// A non-numeric value throws NumberFormatException.
		logLevel = new Integer(cfg.getProperty("debug.com.flowbuilder.processflow.GenerateFlowDocuments")).intValue();
		return logLevel;
	}
	
	/**
	 * Save a document
	 * @param			gdi					The document generation input
	 * @param			doc					The byte array representing the document
	 * @param			docID				The document ID
	 * @param			docType				The document mime type
	 * @param			fio					A FlowInstanceOutput to save the document into
	 * @param			keywords			The document keywords
	 * @return								The FlowInstanceOutputVariables container of the saved document
	 * @exception		Exception			Any errors save the document
	 */
	private FlowInstanceOutputVariables saveDocument(GenDocsInput gdi, byte[] doc, String docID, String docType, FlowInstanceOutput fio, String keywords) throws Exception {
		return fio.create(gdi.getCSID(), docID, doc, docType, keywords);
	}
	
	/**
	 * Perform document transformation to the desired output format
	 * @param 		type				The type of transformation we want (4 HTML, 2 RTF, 1 PDF, 8 PCL)
	 * @param		docEl				The Document element that we want to transform
	 * @param		genEl				The GEN---- element, so that we can read in info about the 
	 * 									document generate (eg template to use)
	 * @param		draft				Draft status of the document: 'EVAL', 'YES' or 'NO'
	 * @return							The transformed document
	 * @exception 	Exception				Any errors that occurred
	 */
	private byte[] doTransform(int type, Element docEl, Element genEl, String draft, GenDocsInput gdi) throws Exception  {
		//Check that we've been supplied a legitimate transformation type
		if (type != FlowConstants.CS_OUTPUT_HTML
			&& type != FlowConstants.CS_OUTPUT_RTF
			&& type != FlowConstants.CS_OUTPUT_PDF
			&& type != FlowConstants.CS_OUTPUT_PCL)
			throw new Exception("Transformation type not supported.  XSL could not be found in configuration.");
		//Only the PDF transformation takes the Draft parameter
		boolean draftParamNeeded = type == FlowConstants.CS_OUTPUT_PDF;
		
		//Determine the name of the XSL File used to perform the transformation
		String xslFileName = genEl.getAttribute("TEMPLATE");
		_log.write(getLogLevel(_cfg), "Type = " + type);
		
		// Only types 4, 2 and 1 have a configured default stylesheet.
		if (xslFileName == null || xslFileName.equals("")) {
			//No Template attribute is set so use a default from the configuration
			switch(type) {
				case FlowConstants.CS_OUTPUT_HTML:	xslFileName = _cfg.getProperty("xsl.html");
								break;
				case FlowConstants.CS_OUTPUT_RTF:	xslFileName = _cfg.getProperty("xsl.rtf");
								break;
				case FlowConstants.CS_OUTPUT_PDF:	xslFileName = _cfg.getProperty("xsl.pdf");
								break;
			}
		}
		// .xsl is added only when the name contains no dot at all. For example, "letter" becomes
		// "letter.xsl", while "letter.v2" is left unchanged.
		if (!xslFileName.endsWith(".xsl") && xslFileName.indexOf(".") == -1)
			xslFileName = xslFileName + ".xsl";
		
		//Declare Byte array output strems and readers and writers
		ByteArrayOutputStream  byteStream = new ByteArrayOutputStream ();
		// The PrintWriter encodes in UTF-8, the encoding the stylesheets declare.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(byteStream, "UTF-8")); 
		
		//Establish a connection to the XSL File so that we can read a stylesheet reader
		//to perform transformations
		File xslFile = FlowUtils.findXSLFile(xslFileName, _cfg);
		_log.write(getLogLevel(_cfg), "XSLFileName = " + xslFileName);
		//Read from XSL File and write out the contents it to a StreamResult
		Reader xslReader = new BufferedReader(new FileReader(xslFile));
		try {
			Source xmlSource = new DOMSource(docEl);
			
			//Create an XSL Source based on the stylesheet
			Source xslSource = new StreamSource(xslReader); 
			// The system id lets relative xsl:include and xsl:import references resolve against the
			// stylesheet's own folder.
			xslSource.setSystemId(xslFile.getAbsolutePath());
			//Instantiate a new Transformer for the XSL StyleSheet
			Transformer trans = transformerFactory.newTransformer(xslSource); 
			
			//11.  Set a parameter requiring the current draft status of the document
			if (draftParamNeeded)
				trans.setParameter("Draft", draft);
			_log.write(getLogLevel(_cfg), "Draft parameter = " + draft);
			_log.write(getLogLevel(_cfg), "Draft parameter needed = " + draftParamNeeded);
			//12.  Transform the xml
			trans.transform(xmlSource, new StreamResult(pw));
		} finally {
			xslReader.close();
		}

		// Closing flushes the writer's buffered characters into byteStream. It must happen before
		// toByteArray, or the output is truncated.
		pw.close();
		return byteStream.toByteArray();
	}
	
	/**
	 * Render the XSL:FO output of an XSL transformation with FOP
	 * @param			is					The InputSource for the XML document to render
	 * @param			docID				Document ID
	 * @param			gdi					Used to determine whether to run full crypto on the PDF
	 * @param			renderer			The FOP renderer to use
	 * @return								Byte array representing the rendered document
	 * @exception		Exception			Any errors that occur
	 */
	private byte[] makePDF(InputSource is, String docID, GenDocsInput gdi, int renderer) throws Exception {
		//Open the output stream for the rendered document
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		Driver driver = new Driver(is, out);		
		Hierarchy hierarchy = new Hierarchy();
		PatternFormatter formatter = new PatternFormatter("[%{priority}]: %{message}\n%{throwable}");
		// The FOP log file is opened without append, so each rendering overwrites it.
		File log = new File(_cfg.getProperty("log.fop.path"));
		FileOutputStream fos =new FileOutputStream(log);
		LogTarget target = new StreamTarget(fos, formatter);
		// This sets the target on this rendering's own hierarchy, so no other LogKit logger or
		// rendering writes to it after it is closed.
		hierarchy.setDefaultLogTarget(target);
		Logger logger = hierarchy.getLoggerFor("fop");
		// Only a value parsing as true (case-insensitive) limits FOP logging to ERROR. Anything
		// else, including a missing value, logs at DEBUG.
		if(new Boolean(_cfg.getProperty("log.fop.level")).booleanValue()){
			logger.setPriority(Priority.ERROR);
		}else{
			logger.setPriority(Priority.DEBUG);
		}
		driver.setLogger(new LogKitLogger(logger));
		
		// Render the XSL FO file to the ByteArrayOutputStream
		
		driver.setRenderer(renderer);
		// Copy, edit and print restrictions apply only to PDF renderer 1 for restricted input.
		// Unrestricted PDFs and PCL output get no renderer options.
		if (renderer == Driver.RENDER_PDF && !gdi.isUnRestricted()) {	//PUT IN PASSWORD
			Map rendererOptions = new HashMap();
			rendererOptions.put("ownerPassword" , _cfg.getProperty("pdf.crypt.password"));
			rendererOptions.put("allowCopyContent", "FALSE");
			rendererOptions.put("allowEditContent", "FALSE");
			rendererOptions.put("allowPrint", "FALSE");
			driver.getRenderer().setOptions(rendererOptions);
		}
		try {
			driver.run();
		} finally {
			fos.flush();
			fos.close();
		}
		
		// The bytes are taken only after run has completed the rendering.
		return out.toByteArray();
	}
	
	/**
	 * Unused stub that always returns null
	 * @param			bis					A byte array input stream for the XML document to render
	 * @param			docID				Document ID
	 * @param			gdi					The document generation data
	 * @return								Always null
	 * @exception		Exception			Any errors that occur
	 */
	private byte[] makePDF(ByteArrayInputStream bis, String docID, GenDocsInput gdi) throws Exception {
		return null;
	}
	
	/**
	 * Initialise the document generation.  This works out which
	 * document types we have been told to generate
	 * @param		level				The generation level
	 * @param		gdi					The document generation data
	 * @exception 	Exception				Any errors that occur
	 */
	private void initLevel(int level, GenDocsInput gdi) throws Exception {
		_log.write(getLogLevel(_cfg), "Level = " + level);
		//Set which document types are to be generated
		isGenHTML = false;
		isGenRTF = false;
		isGenPDF = false;
		
		// The level is a bitmask from 0 to 7: 4 means HTML, 2 means RTF and 1 means PDF. For
		// example, 5 selects HTML and PDF, and 0 selects nothing.
		if (level >= 8)
			throw new Exception("Invalid document generation level :" + level);
		
		if (level >= 4) {
			_log.write(getLogLevel(_cfg), "Will generate HTML Format documents");
			isGenHTML = true;
			level -= 4;
		} 
		
		if (level >= 2) {
			_log.write(getLogLevel(_cfg), "Will generate RTF Format documents");
			isGenRTF = true;
			level -= 2;
		}
		
		// This is the last bit, so level is not reduced further.
		if (level >= 1) {
			_log.write(getLogLevel(_cfg), "Will generate PDF Format documents");
			isGenPDF = true;
		}
	}
	
	/**
	 * Find the <DOCUMENT> element with the given id
	 * @param		docID				The id of the document
	 * @return							The document element
	 */
	private Element findDocumentElement(String docID) {
		Element doc = null;
		for (int i = 0; i < docNodes.getLength(); i++) {
			Element elem = (Element) docNodes.item(i);
			// The first case-insensitive match wins. When nothing matches, null is returned.
			if (elem.getAttribute("ID").equalsIgnoreCase(docID)) {
				doc = elem;
				break;
			}
		}
		return doc;
	}
}
