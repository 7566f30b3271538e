package com.norrivex.servlets;

import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPServlet;
import com.norrivex.jspbeans.FlowListBean;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***************************************************************************************************************
Is the class that takes the user to the listAllFlows.jsp screen which lets a user start a session from a given
list of programme flows.
***************************************************************************************************************/
public class ListAllFlowsServlet extends JSPServlet
    {
    private static String LIST_ALL_FLOWS_JSP = "/jsp/listAllFlows.jsp";
    /**
     * The flow id is appended as is: id 12 gives "StartSession?flowId=12".
     */
    private static String START_SESSION_URL = "StartSession?flowId=";
    
    public ListAllFlowsServlet()
        {
        }
    
    
    /***********************************************************************************************************
    Implementation of the get method. Retrieves all the flow templates from the DB and prepares the start
    session URLs and hyperlink texts for author and advisor flows, to be displayed for the user to choose.
    ***********************************************************************************************************/
    protected String get(HttpServletRequest request, HttpServletResponse response, HttpSession sess, HashMap urlParams, JSPBean jspBean) 
	throws Exception
        {
    	Configuration cfg = Globals.cfg;
	    Log log = Globals.log;
	    ConnectionManager cm = ConnectionManager.getInstance(log, cfg);
	    Connection con = null;
	    Statement stmt = null;
	    ResultSet rs = null;
	    StringBuffer sql = new StringBuffer();
	    FlowListBean flowListBean = (FlowListBean) jspBean;

    	try // Getting database connection
    		{
    	    con = cm.getConnection();
    	    // Create the statement 
    	    stmt = con.createStatement();
    	    //Create the sql.
    	    sql.append("select * from fb_FlowDefinition order by title");
    	    // Columns are read by position, so the table's column order matters. Column 1 is the
    	    // id, column 3 the type, and the link text is "2 (4)".
    	    rs = stmt.executeQuery(sql.toString());
    	    ArrayList authorUrls = new ArrayList();
    	    ArrayList authorHyperlinks = new ArrayList();
    	    ArrayList advisorUrls = new ArrayList();
    	    ArrayList advisorHyperlinks = new ArrayList();
    	    while (rs.next())
				{
				// Type 1 is author and type 2 is advisor; other types are left out. Each URL is
				// also registered as allowable for this session. The URL and hyperlink lists stay
				// parallel by index.
				if (rs.getInt(3)==FlowConstants.FLOW_TYPE_AUTHOR) {
					authorUrls.add(START_SESSION_URL + rs.getInt(1));
					FlowUtils.addAllowableURL(sess, START_SESSION_URL + rs.getInt(1));
					authorHyperlinks.add(rs.getString(2)+" ("+rs.getString(4)+")");
				}
				else if (rs.getInt(3)==FlowConstants.FLOW_TYPE_ADVISOR) {
					advisorUrls.add(START_SESSION_URL + rs.getInt(1));
					FlowUtils.addAllowableURL(sess, START_SESSION_URL + rs.getInt(1));
					advisorHyperlinks.add(rs.getString(2)+" ("+rs.getString(4)+")");
				}
				}
    	    // An SQLException is printed and rethrown, so no page renders with empty lists.
    	    flowListBean.setAuthorUrls(authorUrls);
    	    flowListBean.setAuthorHyperlinks(authorHyperlinks);
    	    flowListBean.setAdvisorUrls(advisorUrls);
    	    flowListBean.setAdvisorHyperlinks(advisorHyperlinks);
    	    }
    	catch (SQLException sqle)
    	    {
    	    sqle.printStackTrace();
    	    throw sqle;
    	    }
    	finally
    	    {
    	    cm.closeStatement(stmt);
    	    cm.freeConnection(con);
    	    }
        return null;
        } //get
    

    /***********************************************************************************************************
    Implementation of the post method. Does nothing.
    ***********************************************************************************************************/
    protected String post(HttpServletRequest request, HttpServletResponse response, HttpSession sess, HashMap urlParams, JSPBean jspBean) 
			throws Exception
        {
        return null; //no where to go
        }
    

    protected Class getJSPBeanClass() throws ClassNotFoundException
        {
    	// Must name the same class that get casts the bean to.
        return Class.forName("com.norrivex.jspbeans.FlowListBean");
        }


    protected String getJSPName()
    	{
    	return "/listAllFlows";
    	}
    
    
    protected boolean isPageAllowed()
    	{
    	return true; //always allowed to get the page to start sessions
    	}
    
    
	protected int getLogLevel()
		{
        // Fixed at level 0.
		return 0;
		}
    } //ListAllFlowsServlet
