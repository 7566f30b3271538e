package com.norrivex.processes.listdocs;

import com.norrivex.datastore.FlowInstanceOutput;
import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPPagingTable;
import com.norrivex.frameworks.JSPServlet;
import com.norrivex.processflow.GenerateFlowEmails;
import com.norrivex.processflow.ProcessFlowEngine;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;

import java.sql.PreparedStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Servlet to display a list of Generated Documents for a CS.
 * The "mode" URL parameter determines whether the session is returned to for editing,
 * finalised, or the documents are simply listed.
 */
public class ListGeneratedDocsServlet extends JSPServlet
{
	/** Creates a JSPPagingTable object for generated documents
	 * for specific collaboration session, using formatted URLs.
	 * fetches from the fb_fdsoutput table
	 *	@return type table
	 *	@param urls ArrayList of URLs to add generated documents to.
	 *	@param id int collaboration session ID.
	 *	@param mode the user flow mode.
	 *	@param cfg Configuration cfg required for connections
	 *	@param log Log log output
	 *	@exception Exception on error.
	 */
	public static JSPPagingTable createTable( ArrayList urls, int id, String mode, Configuration cfg, Log log )
		throws Exception
	{
		return createTable( urls, id, mode, true, cfg, log );
	}

	/** Creates a JSPPagingTable object for generated documents
	 * for specific collaboration session.  Rows without a document show "NULL".
	 * fetches from the fb_fdsoutput table
	 *	@return type table, or null if no rows were found
	 *	@param urls ArrayList of URLs to add generated documents to.
	 *	@param id int collaboration session ID.
	 *	@param mode the user flow mode.
	 *	@param formattedUrls boolean create the URLs in formatted form; false stores the bare document IDs.
	 *	@param cfg Configuration cfg required for connections
	 *	@param log Log log output
	 *	@exception Exception on error.
	 */
	public static JSPPagingTable createTable(ArrayList urls,int id, String mode, boolean formattedUrls, Configuration cfg, Log log)throws Exception
	{
		ConnectionManager cm = ConnectionManager.getInstance(log, cfg);
		Connection con=null;
		PreparedStatement stmt = null;
		JSPPagingTable table=null;

		try
		{
			con=cm.getConnection();
			stmt = con.prepareStatement("Select title, doctype, gdid  From fb_fdsoutput Where csid=?");

			int i=1;
			stmt.setInt(i++, id);
			ResultSet rs = stmt.executeQuery();
			int n=0;

			ResultSetMetaData rsmd=rs.getMetaData();

			//First colname is fixed as 'title'
			String[] colNames=new String[rsmd.getColumnCount()];
			colNames[0]="title";
			//Set column names for table
			for(n=2;n<=rsmd.getColumnCount();n++)
                colNames[n-1]=rsmd.getColumnName(n);

            //Create the table and add rows
            table=new JSPPagingTable(10, colNames, 0);

            int rows=0;
            Object[] row = null;
            while(rs.next())
            {
                row=new Object[rsmd.getColumnCount()];
                row[0]=rs.getString(1);
                boolean rowReqd=true;

                for(n=2;n<=rsmd.getColumnCount();n++)
                {
                	int gdid=rs.getInt("GDID");
                    //If there IS a document then add a link to it
                    if(gdid!=0)
                    {
                    	if(mode!=null && !mode.equals(""))
                        {
                            if(formattedUrls)
                            {
                                //Actual hyperlinks added to the table
                                row[n-1]="DisplayGeneratedDocs?gdid="+gdid+"&listmode="+mode;
                                urls.add("DisplayGeneratedDocs?gdid="+gdid+"&listmode="+mode);
                            }
                            else
                                row[n-1]=String.valueOf(gdid);
                        }
                        else
                        {
                            if(formattedUrls)
                            {
                                //Actual hyperlinks added to the table
                                row[n-1]="DisplayGeneratedDocs?gdid="+gdid;
                                urls.add("DisplayGeneratedDocs?gdid="+gdid);
                            }
                            else
                                row[n-1]=String.valueOf(gdid);
                        }
                    }
                    else
                        row[n-1]="NULL";
                }
                if(rowReqd)
                {
                    table.addRow(row);
                }
                rows++;
            }

            if(rows==0)
                return null;

            //Sort on the second column
            table.sortOnColumn(1);
		}
		catch(Exception e)
		{
			log.write(Log.ERROR,"ListGeneratedDocsServlet.createTable() Error:");
			log.printStackTrace(e);
			throw e;
		}
		finally{
			cm.closeStatement(stmt);
			cm.freeConnection(con);
		}

		return table;
	}

	/* (non-Javadoc)
	 * @see com.norrivex.frameworks.JSPServlet#get(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.http.HttpSession, java.util.HashMap, com.norrivex.frameworks.JSPBean)
	 */
	protected String get(	HttpServletRequest request, HttpServletResponse response, HttpSession sess, HashMap urlParams, JSPBean jspBean)
		throws Exception
	{
		Configuration cfg	= Globals.cfg;
		Log log	= Globals.log;
		log.write( this.getLogLevel(cfg), this.getClass().getName() + ".get");

		ListGeneratedDocsJSPBean listDocsBean=(ListGeneratedDocsJSPBean)jspBean;

		listDocsBean.setRequestNo(FlowUtils.getNextRequestNo(sess));
		ProcessFlowEngine ps=(ProcessFlowEngine)sess.getAttribute("PROCESS_FLOW_SFSB");
		ArrayList allowedUrls=new ArrayList();
		int csid=-1;

        String mode=(String)urlParams.get("mode");
        listDocsBean.setMode(mode);
		if(mode!=null)
		{
			log.write( getLogLevel(cfg), "ListGeneratedDocsServlet.get, mode=" + mode );

			allowedUrls.add("CSSearchResults?mode=refresh");
			
			//Coming from Save Return to Session
			if(mode.equals("5"))
			{
				if(ps==null || !ps.getFlowFormMap().hasForms())//Without this, Back error is displayed if ProcessFlow service is reloaded
					return "Back";
				String lastForm= ps.getFlowFormMap().getLastFormID();
				csid=ps.getCsId();
				try
				{
					FlowInstanceOutput fio = new FlowInstanceOutput(log, cfg);
					fio.deleteAllForCS(csid);
					
					GenerateFlowEmails gfe = new GenerateFlowEmails();
					gfe.deleteCSEmails(csid,true,cfg, log);
					VariableContext varCtx = (VariableContext)ps.getVarCtxs().get("FlowInstance");			
					Variable var = varCtx.getVariable("Status");
					var.setValue(String.valueOf(FlowConstants.CS_STATUS_EDITABLE));
					varCtx.write();
				}
				catch(Exception e)
				{
					throw e;
				}
				return "ProcessFlow?mode=edit&csid="+csid+"&form="+lastForm;
			}
			
			//Coming from Finalise Flow in CSSpace
			if( mode.equals("searchcs") )
			{
			}
			else if( mode.equals("finalise") )
			{
				if( ps != null )
				{
					csid=ps.getCsId();
					ps.finaliseCS(Globals.coreCfg);
					ArrayList moreUrls=new ArrayList();
					JSPPagingTable table=this.createTable(moreUrls, csid, mode, cfg, log);
					listDocsBean.setTable(table);
					listDocsBean.setFinalise(false);
					listDocsBean.setEdit("");
					this.addAllowableURL(sess, moreUrls);
					this.addAllowableURL(sess, allowedUrls);
					
					log.write( getLogLevel(cfg), "ListGeneratedDocsServlet.get, Finalise: "+ listDocsBean.getFinalise() );

					return null;
				}
			}
		}
		else
		{
			log.write( getLogLevel(cfg), "ListGeneratedDocsServlet.get, VIA PROCESSFLOW generated drafts only" );

			if(ps==null)
			{
				log.write(Log.ERROR, "PS IS NULL" );
				throw new Exception("PS IS NULL");
			}
			if(ps.getCSType()== FlowConstants.FLOW_TYPE_AUTHOR)
			{
			   	setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_URL, "ListGeneratedDocs?mode=5", "return to session");
			}

			csid=ps.getCsId();
			if(ps.getCSType()== FlowConstants.FLOW_TYPE_AUTHOR &&
				ps.getCSStatus() == FlowConstants.CS_STATUS_COMPLETE)
			{
				listDocsBean.setFinalise(true);
				allowedUrls.add("ListGeneratedDocs?retainjsp=true&mode=finalise&csid="+csid);
				allowedUrls.add(this.getEditUrl(ps, listDocsBean));
			}
			if(ps.getCSType()==FlowConstants.FLOW_TYPE_ADVISOR)
			{
				listDocsBean.setFinalise(false);
			}
		}
		listDocsBean.setCsid(Integer.toString(csid));

		ArrayList moreUrls=new ArrayList();

		JSPPagingTable table=this.createTable(moreUrls, csid, mode, cfg, log );

		listDocsBean.setTable(table);
 
		if(table==null)
		{
			this.setError(request, sess, "No documents found", "csid");
			this.addAllowableURL(sess, allowedUrls);
			return null;
		}
		
		allowedUrls.addAll(moreUrls);
		this.addAllowableURL(sess, allowedUrls);
		
		log.write( getLogLevel(cfg), "ListGeneratedDocsServlet.get(), Finalise: "+ listDocsBean.getFinalise() );

		return null;
	}

	/* (non-Javadoc)
	 * @see com.norrivex.frameworks.JSPServlet#post(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.http.HttpSession, java.util.HashMap, com.norrivex.frameworks.JSPBean)
	 */
	protected String post(	HttpServletRequest request, HttpServletResponse response, HttpSession sess, HashMap urlParams, JSPBean jspBean )
		throws Exception
	{
		Configuration cfg	= Globals.cfg;
		Log log	= Globals.log;
		log.write( this.getLogLevel(cfg), this.getClass().getName() + ".post");

		ListGeneratedDocsJSPBean listDocsBean=(ListGeneratedDocsJSPBean)jspBean;
		JSPPagingTable table=listDocsBean.getTable();

		int logLevel=getLogLevel(cfg);

		// here we handle all the page requests - page nos, next, prev etc buttons.
		if (listDocsBean.wasButtonPressed("next"))
		{
			table.nextPage();
			return null;
		}
		if (listDocsBean.wasButtonPressed("prev"))
		{
			table.prevPage();
			return null;
		}
		for (int i = 0; i < table.getColNames().length; i++)
		{
			if (listDocsBean.wasButtonPressed("col" + i))
			{
				table.sortOnColumn(i);
				return null;
			}
		}
		for (int i = 1 ; i <= table.getNoPages() ; i++ )
		{
			if (listDocsBean.wasButtonPressed("page" + i))
			{
				table.setPage(i);
				return null;
			}
		}
		if( listDocsBean.wasButtonPressed("selected") )
		{
            table.setSelected( new Integer(request.getParameter("selected") ));

           	log.write( logLevel, "ListGeneratedDocs.post(), Key Value: " + table.getKeyValue( table.getSelected() ).toString() );

			return null;
        }
		return null;
	}

	/** Url path to edit forms link.
	 * @param ps ProcessFlowEngine Collaboration session instance.
	 * @param lgd ListGeneratedDocsJSPBean bean which stores edit url.
	 * @return String Url link to edit forms.
	 *	@exception Exception on error.
	 */
	protected String getEditUrl(ProcessFlowEngine ps, ListGeneratedDocsJSPBean lgd)
		throws Exception
	{
	    String type="1";

		String id=Integer.toString(ps.getCsId());
		String url="ProcessFlow" + type + "?mode=edit&csid=" + id;
		lgd.setEdit(url);
		return url;
	}

	/* (non-Javadoc)
	* @see com.norrivex.frameworks.JSPServlet#isPageAllowed()
	*/
	protected boolean isPageAllowed()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norrivex.frameworks.JSPServlet#getJSPBeanClass()
	 */
	protected Class getJSPBeanClass() throws ClassNotFoundException
	{
		return Class.forName("com.norrivex.processes.listdocs.ListGeneratedDocsJSPBean");
	}

	/* (non-Javadoc)
	 * @see com.norrivex.frameworks.JSPServlet#getJSPName()
	 */
	protected String getJSPName()
	{
		return "/generateddocs";
	}

}
