/*
 * Builds, records and sends the emails a flow definition describes for one case study.
 * generateEmails reads the flow's Status to choose draft or final and clears earlier stored
 * emails. It then queues the EMAIL_LINK IDs whose conditions hold. For each matching EMAIL element
 * in a copy of the definition, it runs the element processors, turns the subject, from, to and
 * body parts into text through XSL templates, gathers attachments, stores the result with
 * storeCSEmails and sends it. findEmailElement reads the fields set earlier in the same
 * generateEmails call.
 */
package com.norrivex.processflow;

import com.norrivex.datastore.FlowInstanceOutputVariables;
import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.datastructures.GenEmailsInput;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.JavaMailHandler;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableReference;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.table.DefaultTableModel;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenerateFlowEmails  {

    private Element emailFlowElem=null;
    /**
     * Set on each generateEmails call to the EMAIL elements under the first EMAILFLOW of the
     * copied definition, and searched by findEmailElement.
     */
    private NodeList emailNodes=null;
    
    /**
     * One factory is shared by all instances, and doTransform compiles a new Transformer from it
     * on every call.
     */
    private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
    
	// methods
	public void generateEmails(GenEmailsInput gei, Configuration cfg,
	                          Log log,
	                          CoreConfigDS coreCfg) throws Exception 
	{	    
	    try
	    {
		    // status of flow (determines if draft or final report)
		    boolean draft=true;
		    // The FlowInstance context must hold a Status variable; without it nothing is deleted
		    // or generated.
		    Variable csStatus = 
			ProcessFlowHelper.findVariable(gei.varCtxs,
										new VariableReference("FlowInstance","Status"));
		    if(csStatus==null)
		        throw new Exception("GenEmailsEJBObject.generateEmails- No status found in FlowInstance context");
		        
		    // Only the finalised status constant, compared as a string, marks the flow final; any
		    // other value leaves draft true.
		    if(csStatus.getValue().equals(String.valueOf(FlowConstants.CS_STATUS_FINALISED)))
		    {
		    	draft=false;
		    }
		    
		    // delete any previously generated email for this case study
		    deleteCSEmails(gei.csid,draft,cfg,log);
		    
		    /* emails to generate:
		       Get list of emails from DocFormSuite doc (iterate through)
		           For each email, process or filter based on attribute "CONDITION"
		           If condition found, get variable & check it evaluates to true
		    */
		    ArrayList emailsToGenerate = new ArrayList();
		  
		    // The deletion above runs before any check, so a run that generates nothing still
		    // removes earlier stored emails.
		    NodeList docFormSuiteElems =
		     gei.flowDefDoc.getElementsByTagName("DOCFORMSUITE");
		    // Only the first DOCFORMSUITE is read, and the definition must contain one, because
		    // item(0) is null otherwise and the next line throws.
		    Element docFormSuiteElem = (Element)docFormSuiteElems.item(0);
		    NodeList nl = docFormSuiteElem.getElementsByTagName("EMAIL_LINK");
		    
		    // An EMAIL_LINK with no CONDITION is always queued, and a conditioned one only when
		    // its variable exists and evaluates true; the same ID on two links is queued and sent
		    // twice.
		    for(int n=0; n < nl.getLength(); n++)
		    {
		     	Element nthElem = (Element)nl.item(n);
		
		        String condition = nthElem.getAttribute("CONDITION");
		        if(condition!=null && !condition.equals(""))
		        {
					VariableReference varRef = new VariableReference(condition);
					Variable var = ProcessFlowHelper.findVariable(gei.varCtxs,varRef);
					// A condition naming no variable of the contexts is false
					if(var != null && var.evaluate())
					{
						emailsToGenerate.add(nthElem.getAttribute("ID"));
					}
		        }
		        else
		            emailsToGenerate.add(nthElem.getAttribute("ID"));
		    }
		    
		    // With nothing queued, the method returns before creating the mail handler or copying
		    // the document.
		    if(emailsToGenerate.size()==0)
		        return;
		    
		    // initialise java mail handler
		    JavaMailHandler jmh = 
		          new JavaMailHandler(cfg.getProperty("smtp.host"), 
									   cfg.getProperty("smtp.user"), 
									   cfg.getProperty("smtp.password"), log);
		    // pre-process template
		    
		    DocumentImpl newDoc  = new DocumentImpl();
		    // importNode with deep set to true copies the definition's first child into a new
		    // document, so whatever processing does to the EMAIL elements happens to the copy and
		    // not to gei.flowDefDoc.
		    newDoc.appendChild(newDoc.importNode(gei.flowDefDoc.getFirstChild(),true));
		    Document docToProcess=newDoc;
		    
		    NodeList emailFlowElems = docToProcess.getElementsByTagName("EMAILFLOW");
		    emailFlowElem = (Element)emailFlowElems.item(0);
		    // Without an EMAILFLOW element the method returns quietly, after the deletion has
		    // already run.
		    if(emailFlowElem==null)
		    	return;
		    emailNodes = emailFlowElem.getElementsByTagName("EMAIL");
		    if(emailNodes==null)
		        return;
		    
		    // iterate email ids and generate emails
		    Iterator it = emailsToGenerate.iterator();
		    // i only numbers the log lines.
		    int i=0;
	
			while(it.hasNext())
			{
			   	/* for each:
		          	1. Check stage = variable (for grouping)
						If found, check Variable value = draft/finalised/both
					  
		          	2. If stage = finalised, skip while flow is draft
           			3. If stage = draft, skip when flow is final
		          	4. Do document processing (allocate processors)
		          
		          	5. Extract relevant email info (recipients etc) from email element
		          	6. Transform subject, from, to and body parameters
		          	7. Store email
		          	8. Send email
		          */
							
			    i++;
			    String next = (String)it.next();
			   
		  		log.write(getLogLevel(cfg),"Email to generate " + i + " = " + next);
			    
				// An ID with no matching EMAIL element is skipped without error.
				Element email = findEmailElement(next);
			    if(email!=null)
				{					
			    	// check email is in this stage
			    	String emailStage = email.getAttribute("STAGE");
				    // A STAGE that is none of the three stage names is read as a variable
				    // reference whose value becomes the stage; if the variable is missing, the
				    // email is skipped.
				    if(!emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_BOTH) && !emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_DRAFT) && !emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_FINALISED))
				    {
				    	Variable stageVar = ProcessFlowHelper.findVariable(gei.varCtxs,new VariableReference(emailStage));
						if(stageVar==null)
						    continue;
				    	emailStage=stageVar.getValue();
				    }
				    
				    // BOTH always passes, DRAFT only while draft, FINALISED only when final. For
				    // example, a variable resolving to FINALISED skips the email on a draft flow,
				    // and an unknown resolved value skips it in both cases.
				    if((emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_BOTH) || emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_DRAFT) || emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_FINALISED)) &&
				    		!(emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_FINALISED) && draft==true) &&
				    	    !(emailStage.equalsIgnoreCase(FlowConstants.EMAIL_STAGE_DRAFT) && draft==false))
			    	{
			    		String emailID = email.getAttribute("ID");
			    		// A new processor and a fresh processor allocation are made for each
			    		// email; both tables must be in coreCfg, or the whole run fails.
			    		DocFormElementProcessor dfep = new DocFormElementProcessor(gei.varCtxs,docToProcess,cfg);
			            
			            // allocate the element processors
			            DefaultTableModel dtm1 = (DefaultTableModel)coreCfg.elemProcessors.get("epe");
			            DefaultTableModel dtm2 = (DefaultTableModel)coreCfg.elemTagMappings.get("eptme");
			            if(dtm1==null || dtm2==null)
			            	throw new Exception("Cannot find element processors for 'epe'/'eptme'");
			
			            HashMap processors = 
			            	ProcessFlowHelper.allocProcessors(dfep,
			                									gei.varCtxs,
			                									dtm1,
			                									dtm2,
			                									cfg,
			                									coreCfg,
			                									log);
			            // The processors must be set before processDocFormElement runs over the
			            // email element.
			            dfep.setProcessors(processors);
			            // process document
			            dfep.processDocFormElement(email);
			            
			            // The debug.xml property must be present because equalsIgnoreCase is
			            // called on it; when it is true, the processed document is dumped.
			            if(cfg.getProperty("debug.xml").equalsIgnoreCase("true"))
			            	FlowUtils.debugXML(email.getOwnerDocument(),getClass().getName(),cfg);
			            
			            // Extract email to sent parameters
			
			  			byte[] emailBytes=null;
					    
			            // 1. subject
			            NodeList subjectElems = email.getElementsByTagName("EMAIL_SUBJECT");
			            // Only the first EMAIL_SUBJECT is used, and it must exist with an
			            // XSL_TEMPLATE. new String uses the platform charset, as does the
			            // PrintWriter in doTransform.
			            Element subjectElem = (Element)subjectElems.item(0);
			            emailBytes = doTransform(subjectElem,next,cfg);
			            String subject = new String(emailBytes);
			            emailBytes=null;
			  			log.write(getLogLevel(cfg),"subject: " + subject);
			    
			            // 2. from
			            NodeList fromElems = email.getElementsByTagName("EMAIL_FROM");
			            Element fromElem = (Element)fromElems.item(0);
			            emailBytes = doTransform(fromElem,next,cfg);
			            String fromAddr = new String(emailBytes);
			            emailBytes=null;
			  			log.write(getLogLevel(cfg),"from: " + fromAddr);
			    
			            // 3. to(s)
			            NodeList recipElems = email.getElementsByTagName("EMAIL_TO");
			            // Each EMAIL_TO is transformed. An empty result becomes null and is not
			            // counted, so countAddr ends as the number of usable addresses.
			            String[] toAddr = new String[recipElems.getLength()];
			            int countAddr = 0;
					    
			            for(int t=0; t<recipElems.getLength(); t++)
			  			{
			                Element toElem = (Element)recipElems.item(t);
			                emailBytes = doTransform(toElem,next,cfg);
			                toAddr[t] = new String(emailBytes);
			                if(toAddr[t].equals(""))
			                    toAddr[t]=null;
			                else
			                    countAddr++;
			                        
			                emailBytes=null; 
			      			log.write(getLogLevel(cfg),"to: " + toAddr[t]);
			  			}
		
			            // The non-null addresses are compacted in order: results a, empty, b give
			            // toAddr {a, null, b}, countAddr 2 and recipAddr {a, b}.
			            String[] recipAddr = new String[countAddr];
			            countAddr = 0;
					    
			            for(int t=0; t<toAddr.length; t++)
			            {
			                if(toAddr[t]!=null)
			                   recipAddr[countAddr++] = toAddr[t];
			            }
			    		
			            // 4. body
			            NodeList bodyElems = email.getElementsByTagName("EMAIL_BODY");
			            Element bodyElem = (Element)bodyElems.item(0);
			            emailBytes = doTransform(bodyElem,next,cfg);
			            String body = new String(emailBytes);
			            emailBytes=null;
			    		log.write(getLogLevel(cfg),"body: " + body);
	
			    		NodeList attachmentElems = email.getElementsByTagName("EMAIL_ATTACHMENT");
				    	// The three arrays stay parallel by index; an attachment with no matching
				    	// generated document keeps null in all three, and storeCSEmails then skips
				    	// it.
				    	Object[] attachDocs = new Object[attachmentElems.getLength()];
				        String[] attachFileNames  = new String[attachmentElems.getLength()];
				        String[] attachMimeTypes  = new String[attachmentElems.getLength()];
			            for(int t=0; t<attachmentElems.getLength(); t++)
			  			{
			                Element attachElem = (Element)attachmentElems.item(t);
			                String url = attachElem.getAttribute("URL");
			                String fileName = attachElem.getAttribute("NAME");
			                // A NAME containing a dot is read as a variable reference and replaced
			                // by the variable's value when it exists. FILE_EXT is appended either
			                // way, so NAME Report with FILE_EXT .pdf gives Report.pdf.
			                if(fileName.indexOf(".")!=-1)
			                {
			                    VariableReference emailNameVarRef = new VariableReference(fileName);
			                    Variable emailNameVar = ProcessFlowHelper.findVariable(gei.varCtxs,emailNameVarRef);
			                    if(emailNameVar!=null)
			                        fileName = emailNameVar.getValue();
			                }
			
			                fileName = fileName + attachElem.getAttribute("FILE_EXT");
			                // get mime type
			                String mimeType = attachElem.getAttribute("MIME_TYPE");
						
			                // get document
			                byte[] attachment = null;
			                if(url!=null && !url.equals(""))
			                {
			                    // URL is taken relative to the xml.appsdir property and joined to
			                    // it as is.
			                    String fullFileName = cfg.getProperty("xml.appsdir") + url;
			                    FileInputStream fi = new FileInputStream(fullFileName);
			                    attachment = new byte[fi.available()];
			                    fi.read(attachment);
			                    fi.close();
			        			attachFileNames[t] = fileName;
			        			attachMimeTypes[t] = mimeType;
			                }
			                else 
			                {
			                    String docId = attachElem.getAttribute("DOCUMENT_ID");
			                    
			                    // iterate generated docs and match them
			                    // to insert into attachment                  
			                    Iterator docsItr = gei.gdo.getGenDocs().iterator();
			                    while(docsItr.hasNext())
			                    {
			                        FlowInstanceOutputVariables doc = (FlowInstanceOutputVariables)docsItr.next();
			                        // A generated document matches when its title equals
			                        // DOCUMENT_ID and its docType equals MIME_TYPE, both ignoring
			                        // case; if several match, the last one wins.
			                        if(docId.equalsIgnoreCase(doc.title) &&
			                           mimeType.equalsIgnoreCase(doc.docType))
			                        {
			        					attachFileNames[t] = fileName;
			        					attachMimeTypes[t] = mimeType;
			                            attachment = doc.doc;
			                        }
			                    }
			                }
			                attachDocs[t]=attachment;
			            }
			    		
			            // store email details
			            storeCSEmails(gei.csid,subject,fromAddr,emailStage,body,emailID,
							         recipAddr,attachFileNames,attachMimeTypes,attachDocs,cfg,log);

			            // Sending comes after storing, so a failed send still leaves the stored
			            // rows behind.
			            jmh.sendEmailWithAttachments(recipAddr,
			              						    fromAddr,
			              						    subject,
			              						    body,
			              						    null,
			              						    null,
									                attachFileNames,
			              						    attachDocs,
			              						    attachMimeTypes);
			
			    	} // end if email is in this stage
				} // end if email element found
			} // end iterate email IDs
	    }
		catch(Exception e)
	    {
			// Any failure is logged with its stack trace and rethrown unchanged, which ends the
			// run for the remaining emails.
			log.printStackTrace(e);
			throw e;
	    }
	    
	} 
    
    /**
     * Transforms one email part element, as a DOM source, through the template named by its
     * XSL_TEMPLATE attribute and returns the output bytes; a missing or empty attribute throws
     * with the email ID.
     */
    private byte[] doTransform(Element el, String emailId, Configuration cfg) throws Exception 
    {
        String xslFileName = el.getAttribute("XSL_TEMPLATE");
        if(xslFileName!=null && !xslFileName.equals(""))
        {
            // .xsl is appended only when the name has no dot at all: subject becomes subject.xsl,
            // and subject.xslt stays as it is.
            if(!xslFileName.endsWith(".xsl") && xslFileName.indexOf(".")==-1)
                xslFileName = xslFileName + ".xsl";
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(byteStream);
            // find XSL template and build source, and result
            File xslFile = FlowUtils.findXSLFile(xslFileName,cfg);
            Reader xslReader = new BufferedReader(new FileReader(xslFile));
            try {
                Source xmlSource = new DOMSource(el);
                Source xslSource =  new StreamSource(xslReader);
                // Setting the system ID to the template's path lets relative references inside the
                // stylesheet, such as includes, resolve from the template's folder.
                xslSource.setSystemId(xslFile.getAbsolutePath());

                Transformer trans = transformerFactory.newTransformer(xslSource);
                trans.transform(xmlSource, new StreamResult(pw));
            } finally {
                // The reader is closed even when compiling or transforming fails.
                xslReader.close();
            }
            // Closing the writer flushes its buffered characters into byteStream; without it,
            // toByteArray could miss output.
            pw.close();
            // get transformed bytes and return
            return byteStream.toByteArray();
        }
        else
            throw new Exception("GenEmailsEJBObject.doTransform attribute XSL_TEMPLATE missing for email: " + emailId);
    } 
    
    
    /**
     * A missing or empty setting gives Log.INFO, and a non-numeric one throws
     * NumberFormatException.
     */
    private int getLogLevel(Configuration cfg) {
        String strLL = cfg.getProperty("debug.com.flowbuilder.ejbs.sessions.genemails.GenEmailsEJBObject");
        if((strLL!=null) && (!strLL.equals("")))
        {
            Integer logLevel = new Integer(strLL);
            return logLevel.intValue();
        }
        else
            return Log.INFO;
            
    }
    
    /**
     * Returns the first EMAIL element whose ID equals the given one ignoring case, or null; it
     * relies on emailNodes set by generateEmails.
     */
    private Element findEmailElement(String ID) 
    {
        Element email = null;
       
        for(int i=0; i<emailNodes.getLength(); i++) 
        {
            Element elem = (Element)emailNodes.item(i);
			if(elem.getAttribute("ID").equalsIgnoreCase(ID))
			{
			    email=elem;
			    break;
			}
        }
        return(email);
    }
    
    public void deleteCSEmails(int csid, boolean draft, Configuration cfg,
					 		     Log log) throws Exception 
    {
		ConnectionManager cm = ConnectionManager.getInstance(log,cfg);
		Connection con=null;
		Statement stmt=null;
		try
		{
		    String stageQual = "";
		    // A draft flow deletes every stored email of the case study, while a final one keeps
		    // rows whose stage is DRAFT.
		    if(!draft)
		        stageQual =" and stage != 'DRAFT'";
		    
		    con = cm.getConnection();
		    
		    // delete recipients and attachments before the emails they belong to
		    String sql = "delete from fb_fdsemailRecipient where emid in ";
		    // The subqueries find emids through fb_fdsemail, so its rows must still exist when the
		    // recipient and attachment rows are removed.
		    sql += "(select distinct emid from fb_fdsemail where csid="+csid+stageQual+")";
		    stmt = con.createStatement();
		    stmt.executeUpdate(sql);
		    
		    sql = "delete from fb_fdsemailAttachment where emid in ";
		    sql += "(select distinct emid from fb_fdsemail where csid="+csid+stageQual+")";
		    stmt.executeUpdate(sql); 
		    
		    sql = "delete from fb_fdsemail where csid="+csid+stageQual; 
		    stmt.executeUpdate(sql); 
		}
	    finally    
		{
		    // One statement runs all three deletes and is closed with the connection even when a
		    // delete fails.
		    cm.closeStatement(stmt);
		    cm.freeConnection(con);
		}
    }
    
    /**
     * Writes one email row, then one row per recipient and one per complete attachment, all on one
     * connection.
     */
    public void storeCSEmails(int csid, String subject, String fromAddr, String stage,
									String body, String title, String[] recipAddr, 
									String[] fileNames, String[] mimeTypes, Object[] fileContents,
									Configuration cfg, Log log) throws Exception 
    {
        Connection con=null;
        Statement stmt=null;
        
        ConnectionManager cm = ConnectionManager.getInstance(log,cfg);
		try
		{
		    con = cm.getConnection();
		    // The sent time comes from the database's getdate() at insert.
		    PreparedStatement ps = con.prepareStatement("insert into fb_fdsemail (csid,subject,fromAddress,body,title,sent,stage) values (?,?,?,?,?,getdate(),?)");
		    stmt = ps;
		    ps.setInt(1, csid);
		    ps.setString(2, subject);
		    ps.setString(3, fromAddr);
		    ps.setString(4, body);
		    ps.setString(5, title);
		    ps.setString(6, stage);
		    ps.executeUpdate();
		    // Each statement is closed and stmt cleared as soon as it is done, so the finally
		    // block closes only the one still open.
		    cm.closeStatement(stmt);
		    stmt = null;
		    
		    // need to get the last inserted id
		    stmt = con.createStatement();
		    // The id is read on the same connection right after the insert; if no row comes back,
		    // the method throws.
		    ResultSet rs = stmt.executeQuery("select last_insert_id() as scopeId");
		    int emid = 0;
		    if(rs.next())
				emid = rs.getInt("scopeId");
		    else
			    throw new Exception("Cannot get scope of new email for csid:" + csid);
		    cm.closeStatement(stmt);
		    stmt = null;
			    
		    ps = con.prepareStatement("insert into fb_fdsemailRecipient(emid,toAddress) values (?,?)");
		    stmt = ps;
		    // An empty recipient array inserts no recipient rows.
		    for(int r=0; r<recipAddr.length; r++)
		    {
				ps.setInt(1, emid);
				ps.setString(2, recipAddr[r]);
				ps.executeUpdate();
		    }
		    cm.closeStatement(stmt);
		    stmt = null;
		    
		    ps = con.prepareStatement("insert into fb_fdsemailAttachment(emid,filename,filecontent,mimetype) values (?,?,?,?)");
		    stmt = ps;
		    for(int r=0; r<fileNames.length; r++)
		    {
		        
				// An attachment is written only when its name, MIME type and content are all
				// present.
				if(fileNames[r]!=null && mimeTypes[r]!=null && fileContents[r]!=null)
				{
					ps.setInt(1, emid);
					ps.setString(2, fileNames[r]);
					ps.setBytes(3, (byte[])fileContents[r]);
					ps.setString(4, mimeTypes[r]);
					ps.executeUpdate();
		        }
		    }
		}
	    finally 
		{
            cm.closeStatement(stmt);
		    cm.freeConnection(con);
	    }    
    }
}
