package com.norrivex.processes.listdocs;

import com.norrivex.datastore.FlowInstanceOutput;
import com.norrivex.datastore.FlowInstanceOutputVariables;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DisplayGeneratedDocsServlet extends HttpServlet
{
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
										throws ServletException, IOException
	{
		//Post requests are ignored
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
										throws ServletException, IOException
	{
		HttpSession sess = req.getSession();
		Configuration cfg = Globals.cfg;
		Log log = Globals.log;
		
		try
		{
			// If configured and the URL was overtyped, redirect to an 'Oops' page
			if ( cfg.getProperty("url.overtype.checking").equalsIgnoreCase("true") && urlOverTyped( req, sess))
			{
				this.runJSP("/urlOrBackErrorForPopUp", req, res, cfg);
				return;
			}

			String gdid=req.getParameter("gdid");

			if(gdid==null)
			{	throw new ServletException("No document ID found in request parameters");	}

			// Load FlowInstanceOutputVariables from DB
			FlowInstanceOutput fio=new FlowInstanceOutput(log, cfg);
			FlowInstanceOutputVariables fiov = fio.load(new Integer(gdid));

			// The response takes the stored document's content type
			res.setContentType(fiov.docType);


			if (!fiov.docType.equalsIgnoreCase("text/html"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(fiov.doc,0, fiov.doc.length);

				res.setBufferSize(baos.size());
				res.setContentLength(baos.size());

				baos.writeTo(res.getOutputStream());
				baos.close();
				res.flushBuffer();
			}
			else //else record the URL in the history and output the HTML bytes
			{
				FlowUtils.addHistoryURL(sess, FlowUtils.getIncomingURLString(req, sess), cfg);

				// Convert to byte[]
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(fiov.doc,0, fiov.doc.length);
				byte htmlBytes[] = baos.toByteArray();

				//Set new data to response
				res.setBufferSize(htmlBytes.length);
				res.setContentLength(htmlBytes.length);
								
				res.getOutputStream().write(htmlBytes);
				baos.close();
				res.flushBuffer();
				
			}
		}
		catch(Exception e)
		{	log.printStackTrace(e);
			throw new ServletException(e);	}
	}

	/** Gets the Log level for this servlet as defined by properties.
	 *	@param cfg Configuration required to get Log level.
	 *	@return int representing the log level
	 */
	private int getLogLevel(Configuration cfg)
    {
    	return (new Integer(cfg.getProperty("debug.com.flowbuilder.processes.listdocs.DisplayGeneratedDocsServlet"))).intValue();
    }

	/** Determines whether the URL associated with the incoming request has been over typed.
	 *	@param req HttpServletRequest required to get incoming URL details.
	 *	@param sess HttpSession required to get last allowable URL.
	 *	@return boolean true if URL has been overtyped and false otherwise.
	 * 	@exception Exception on error.
	 */
	private boolean urlOverTyped( HttpServletRequest req, HttpSession sess)
		throws Exception
	{
		return FlowUtils.urlOverTyped( req , sess, FlowUtils.getIncomingURLString( req, sess ) );
	}

	/** Forwards the request to a JSP under the configured JSP location.
	 *	@param url String JSP name without extension.
	 *	@param req HttpServletRequest to forward.
	 *	@param resp HttpServletResponse to forward.
	 *	@param cfg Configuration required to get the JSP location.
	 *	@exception ServletException on error.
	 *	@exception IOException on error.
	 */
	private void runJSP(String url, HttpServletRequest req, HttpServletResponse resp, Configuration cfg)
		throws ServletException, IOException
	{
		String jspLocation = cfg.getProperty("jsp.location");
		RequestDispatcher rd = getServletContext().getRequestDispatcher(jspLocation + url + ".jsp");
		rd.forward(req, resp);
	}

}
