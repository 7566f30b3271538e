package com.norrivex.servlets;

import com.norrivex.utils.FlowUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*********************************************************************************************************
This is the servlet that we go to immediately after a document package has been requested.
It stores the full refresh url in the session and redirects to the refresh url passed in.
*********************************************************************************************************/
public class GeneratingDocumentsServlet extends HttpServlet
	{
	/*****************************************************************************************************
	At this screen, we get passed in a parameter with the refresh url, which we keep in a temporary session
	parameter, GENERATE_DOCS_REFRESH_URL, so we can use it later when we refresh the screen.
	*****************************************************************************************************/
	public final void doGet(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException
		{
		HttpSession session = req.getSession();
		String params = req.getQueryString();
		// Everything after the first '=' of the raw, undecoded query is the refresh URL, so it may
		// hold its own '?', '&' and '='. For example, "u=CSSearchResults?a=1" gives
		// "CSSearchResults?a=1".
		int idx = params.indexOf("=");
		String refreshUrl = params.substring(idx+1);
		// Anything with a scheme or host gets a 400 before the session is touched.
		if (!isRelativeUrl(refreshUrl))
			{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
			}
		// Only CSSearchResults targets are registered as allowable URLs.
		if (refreshUrl.startsWith("CSSearchResults?"))
			{
			//need to make sure that the redirects are preserved
			FlowUtils.addAllowableURL(session, refreshUrl);
			}
		StringBuffer url = req.getRequestURL();
		// Everything before "GeneratingDocuments" in the request URL is kept and the refresh URL
		// appended, so the stored value is absolute.
		idx = url.toString().indexOf("GeneratingDocuments");
		String newUrl = url.substring(0,idx);
		newUrl += refreshUrl;
		session.setAttribute("GENERATE_DOCS_REFRESH_URL", newUrl);
		
		
		/***********************************************************************************
		Now call the second refresh screen
		***********************************************************************************/
		// The browser resolves this relative URL against the current path.
		resp.sendRedirect(resp.encodeRedirectURL(refreshUrl));
	
		} //doGet
	
	/*****************************************************************************************************
	Checks that the url is a relative reference within this application, i.e. it has no scheme and no
	host part.
	*****************************************************************************************************/
	private static boolean isRelativeUrl(String url)
		{
		// Only the path before the first '?' or '#' is checked. Query and fragment may contain
		// anything.
		int end = url.length();
		int q = url.indexOf('?');
		if (q >= 0 && q < end)
			end = q;
		int h = url.indexOf('#');
		if (h >= 0 && h < end)
			end = h;
		String path = url.substring(0, end);
		// A leading "//" names a host. A backslash may be read as a slash.
		if (path.startsWith("//") || path.indexOf('\\') >= 0)
			return false;
		for (int i = 0; i < path.length(); i++)
			{
			// Spaces and control characters are rejected.
			if (path.charAt(i) <= ' ')
				return false;
			}
		int colon = path.indexOf(':');
		int slash = path.indexOf('/');
		// A colon before any slash marks a scheme, as in "http:". A colon after a slash, as in
		// "a/b:c", is allowed.
		if (colon >= 0 && (slash < 0 || colon < slash))
			return false;
		return true;
		}
	
	}
