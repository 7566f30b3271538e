package com.norrivex.servlets;

import com.norrivex.frameworks.ControllerServlet;

import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***********************************************************************************************************************
A servlet that allows the user to get the previous page in the application, only with one step back, by redirecting
to the previous URL in the session history.
***********************************************************************************************************************/
public class BackHandlerServlet extends ControllerServlet
	{

	public BackHandlerServlet() {}
	
	@Override
	protected void doGetSpecifics(HttpServletRequest req, HttpServletResponse resp, HashMap urlParams)
			throws Exception
		{
		// Goes back exactly one step, to the previous URL in this session's history.
		redirectRequest(getPreviousHistoryURL(req.getSession()), req, resp);
		}


	/**
	 * A POST produces no redirect and no body.
	 */
	@Override
	protected void doPostSpecifics(HttpServletRequest req, HttpServletResponse resp, HashMap urlParams)
			throws Exception
		{
		// Does nothing
		}


	@Override
	protected boolean isPageAllowed()
		{
		// Returns true unconditionally, so this servlet is never refused by the page check.
		return true;
		}


	@Override
	protected void setError(HttpServletRequest req, HttpSession sess, String errMsg, String formControl)
			throws ServletException
		{
		// N/A
		}
	
	}
