package com.norrivex.frameworks;

import com.norrivex.datastructures.NavigationControl;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.ExceptionLogger;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/****************************************************************************************************
* WEB WORKFLOW MANAGEMENT
*
* Class once extended provides you with a basic
* mechanism for controlling the progression of
* web pages within a could be considered a
* workflow process for web pages. It's a very
* simplistic implementation. It prevents : -
*
* 1) URL overtyping by checking that each page requested is on the list of
*    allowable URLs built up from the previous pages.
*
* 2) The back button in browsers, by comparing the posted request number against
*    the one expected for the session and redirecting to the back error page when
*    they differ.
****************************************************************************************************/
public abstract class ControllerServlet extends HttpServlet {

/****************************************************************************************************
* This is basically the workflow check that everything is okay
****************************************************************************************************/
public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// Synchronise per session so requests of the same session are handled one at a time.
	synchronized (request.getSession()) {
		logWrite(Log.DEBUG1, getClass().getName() + ".doGet:", request.getSession());
		try {			
			
			HttpSession session=request.getSession();
			Configuration localCfg = Globals.cfg;
			// Over type checking, just checks that the requested page is one you have access to
			if (localCfg.getProperty("url.overtype.checking").equalsIgnoreCase("true")) {
				if (!isPageAllowed() && urlOverTyped(request, session)) {
					// Returning here means doGetSpecifics never sees a request for a page that is
					// not on the allowable list.
					redirectRequest(localCfg.getProperty("url.overtype.url"), request, response);
					return;
				}
			}
			
			// We're allowed to continue from over type checking, continue
			
			// Unpack the URL parameters prior the calling the sub class processor
			HashMap urlParams = unpackURLParams(request);
			// Hand off to sub class
			doGetSpecifics(request, response, urlParams);			
			
		} catch (Exception e) {
			// Log all exceptions
			logWrite(Log.ERROR, "Error in " + getClass().getName() + ".doGet: ", request.getSession());
			logException(e,request.getSession());
			// The original exception is kept as the cause, and the container sees a
			// ServletException after it has been logged here.
			throw new ServletException(e);			
		}	
	}
}
/****************************************************************************************************
* This is basically the workflow check that everything is okay, based around the hidden
* request number field
****************************************************************************************************/
public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// Synchronise per session so requests of the same session are handled one at a time.
	synchronized (request.getSession()) {
		logWrite(Log.DEBUG1, getClass().getName() + ".doPost: ", request.getSession());
		try {			
			
			HttpSession session=request.getSession();
			Configuration localCfg = Globals.cfg;			
			
			// Back button checking, active except for popups and error pages
			if (!isPopUp() && !isErrorPage() && localCfg.getProperty("back.button.checking").equalsIgnoreCase("true")) {
				String requestNoStr = request.getParameter("requestno");
				if ((requestNoStr != null) && (!requestNoStr.equals(""))) {
					// A non-numeric requestno throws here and ends up as a ServletException. A
					// missing or empty requestno skips the back button check entirely.
					int requestNo = new Integer(requestNoStr).intValue();
					int expectedRequestNo = FlowUtils.getExpectedRequestNo(session);
					if (requestNo != expectedRequestNo) {
						// Returning right after the redirect keeps doPostSpecifics from running
						// for an out-of-sequence post.
						redirectRequest(getBackError(localCfg), request, response);
						return;
					}
				}
			}
			
			// If we get this far we are allowed to continue
			
			// Unpack the URL parameters prior the calling the sub class processor
			HashMap urlParams = unpackURLParams(request);

			
			// DEBUG - log every posted parameter name and how many values it carries
			Enumeration enumNames = request.getParameterNames();
			String name;
			String thisValue[];
			while (enumNames.hasMoreElements()) {
				name = (String) enumNames.nextElement();
				thisValue =  request.getParameterValues(name);
				// Only each parameter's name and value count are written, never the values
				// themselves.
				logWrite(Log.DEBUG0, name + " (" + (thisValue == null ? 0 : thisValue.length) + " value(s))", session);
			}
			// DEBUG ENDS
			
			// Hand off to sub class
			doPostSpecifics(request, response, urlParams);
			
		} catch (Exception e) {
			// Log all exceptions
			logWrite(Log.ERROR, "Error in " + getClass().getName() + ".doPost: ", request.getSession());
			logException(e,request.getSession());
			throw new ServletException(e);
		}
	}
}
/****************************************************************************************************
* URL string unpacker
****************************************************************************************************/
private final HashMap unpackURLParams(HttpServletRequest request) {
	logWrite(Log.DEBUG0, "Unpacking URL params: " + getClass().getName(), request.getSession());	
	HashMap urlParams = new HashMap();
	int equalsPos = 0;
	
	// URL decoder!
	String urlQuery = request.getQueryString();
	// If there are none lets have a break
	if (urlQuery == null) {
		logWrite(Log.DEBUG0, "No URL params: " + getClass().getName(), request.getSession());
		return urlParams;		
	}
	// The query string is split first and each name and value decoded after, so an encoded "&"
	// or "=" inside a value stays part of it.
	logWrite(Log.DEBUG0, "Query string obtained: " + urlQuery, request.getSession());
	// Now we probably shouldn't assume that there isn't just one
	StringTokenizer token = new StringTokenizer(urlQuery, "&");
	String param;
	String name;
	String value;
	while (token.hasMoreTokens()) {
		param = token.nextToken();
		// Only the first "=" divides name from value. For example, "a=b=c" gives name "a" and
		// value "b=c", and "a=" gives an empty value. A repeated name keeps its last value. Empty
		// tokens from "&&" never reach here because StringTokenizer skips them.
		equalsPos = param.indexOf("=");
		if (equalsPos == -1) {
			logWrite(Log.DEBUG0, "No = delimiter, param ignored!", request.getSession());
			continue;
		}
		name = URLDecoder.decode(param.substring(0, equalsPos));
		value = URLDecoder.decode(param.substring(equalsPos + 1));
		logWrite(Log.DEBUG0, "name:  " + name + " value: " + value, request.getSession());
		
		// Put to map
		urlParams.put(name, value);
	}
	return urlParams;
}
/****************************************************************************************************
* Redirects the browser to the given URL, or refreshes the page when the URL is this class name
****************************************************************************************************/
protected final void redirectRequest(String url, HttpServletRequest request, HttpServletResponse response) throws IOException {
	try {
		// First lets make sure we don't infinitely loop
		if (url.equals(getClass().getName())) {
			refresh(response.encodeRedirectURL(url), request, response);
			return;
		}
		// Redirect relative to the current path
		if (url.startsWith("/")) {
			// For example, "/page" becomes "page", so the container resolves it against the
			// current request path.
			url = url.substring(1);
		}
		response.sendRedirect(response.encodeRedirectURL(url));
	} catch (Exception e) {
		logWrite(Log.ERROR, "Error in " + getClass().getName() + ".redirectRequest: ", request.getSession());
		logException(e, request.getSession());
	}
}
/****************************************************************************************************
* Writes a page that refreshes immediately to the given URL
****************************************************************************************************/
private final void refresh(String url, HttpServletRequest request, HttpServletResponse response) throws IOException {
	PrintWriter respOut = response.getWriter();
	respOut.println("<html>");
	// A delay of 0 makes the browser load the URL at once. The URL passed in has already been
	// encoded for redirects.
	respOut.println("<meta http-equiv=\"refresh\" content=\"0; url=" + url + "\">");
	respOut.println("</html>");
}
/****************************************************************************************************
* Simply sets the current screen name
****************************************************************************************************/
private final void saveRequestedURL(HttpServletRequest request) throws Exception {
	HttpSession session = request.getSession();
	session.setAttribute("requestedURL", getIncomingURLString(request, session));	
}
/****************************************************************************************************
* Gets the current screen name
****************************************************************************************************/
protected final String getRequestedURL(HttpSession session){
	String url = (String) session.getAttribute("requestedURL");
	// Falls back to the welcome page when no URL has been saved in this session yet.
	if (url == null){
		url = getDefaultHomePage(Globals.cfg);
	}
	return url;
}
/****************************************************************************************************
* Sets the logged in status 
****************************************************************************************************/
private final void setLoggedIn(HttpSession session){
	session.setAttribute("userLoggedIn", "true");
}
/****************************************************************************************************
* Simply compares the acceptable list against what they requested
****************************************************************************************************/
private boolean urlOverTyped(HttpServletRequest request, HttpSession session) throws Exception {
	// The incoming URL comes from FlowUtils.getIncomingURLString, the same source saveRequestedURL
	// stores.
	return FlowUtils.urlOverTyped(request, session, getIncomingURLString(request,session));
}
/****************************************************************************************************
* Just clears the acceptable list off
****************************************************************************************************/
private void clearAllowableURLList(HttpServletRequest request, HttpSession session) {
	ArrayList currentURLs = (ArrayList)session.getAttribute("CURRENT_ALLOWABLE_URLS");
	// The attribute is removed only when it holds a list. A missing list leaves the session
	// unchanged.
	if (currentURLs != null) {
		session.removeAttribute("CURRENT_ALLOWABLE_URLS");		
	}
}
/****************************************************************************************************
* Place the screen name on the acceptable list so the next screen request will be allowed
* through to the next stage
****************************************************************************************************/
protected final void addAllowableURL(HttpSession session, String url){
	FlowUtils.addAllowableURL(session, url);
}
/****************************************************************************************************
* Place the screen name on the acceptable list so the next screen request will be allowed
* through to the next stage
****************************************************************************************************/
protected final void addAllowableURL(HttpSession session, ArrayList urls){
	FlowUtils.addAllowableURL(session, urls);	
}
/****************************************************************************************************
* Add this to a URL history list, this is usually the screen name that is
* requested, so we can use it for internal back navigation
****************************************************************************************************/
protected final void addHistoryURL(HttpSession session, String url){
	FlowUtils.addHistoryURL(session, url, Globals.cfg);	
}
/****************************************************************************************************
* Get the previous URL in the history list so we can navigate back up the tree
****************************************************************************************************/
protected final String getPreviousHistoryURL(HttpSession session){
	Configuration localCfg = Globals.cfg;
	// The welcome URL is read up front because three of the paths below return it.
	String defaultURL = localCfg.getProperty("url.welcome");
	ArrayList historyURLs = (ArrayList)session.getAttribute("HISTORY_URLS");
	// This serves when someone is just coming in here directly
	if (historyURLs == null || historyURLs.size() == 0 || historyURLs.size() == 1) {
		logWrite(getLogLevel(localCfg), "Back redirecting to: " + defaultURL, session);
		if (historyURLs != null) {
			historyURLs.clear();	
		}
		addAllowableURL(session, defaultURL);
		return defaultURL;
	}
	String prevURL = null;
	// Traverse back down the list until we find a hit then remove it and all
	// entries after it to the end of the list
	for(int n = historyURLs.size() -2; n >= 0; n--) {
		prevURL = (String)historyURLs.get(n);
		if (!(prevURL.equalsIgnoreCase(FlowConstants.URL_DUMMY_HISTORY))) {
			// OK so this one is valid, drop the rest of the list
			while (n != historyURLs.size()) {
				historyURLs.remove(n);
			}
			logWrite(getLogLevel(localCfg), "Back redirecting to: " + prevURL, session);	
			// Ensure it's acceptable				
			addAllowableURL(session, prevURL);
			return prevURL;
		}				
	}	
	// Only reached when every entry before the last is a marker. The history is emptied and the
	// welcome URL is made allowable so the redirect passes over-type checking.
	logWrite(getLogLevel(localCfg), "Back redirecting to: " + defaultURL, session);
	historyURLs.clear();
	addAllowableURL(session, defaultURL);
	return defaultURL;	
}

/****************************************************************************************************
* Just a front for logs
****************************************************************************************************/
protected final void logWrite(int level, String msg, HttpSession session) {
	Log log = Globals.log;
	// With no global log configured, messages go to standard output and the level is ignored.
	if (log != null) {
		log.write(level,msg);
	} else {
		System.out.println(msg);
	}
}
/****************************************************************************************************
*  Just a front for logs
****************************************************************************************************/
protected final void logException(Exception e, HttpSession session) {
	ExceptionLogger.logException(e, Globals.log);
}
/****************************************************************************************************
*  Returns the current URL from the incoming request
****************************************************************************************************/
protected final String getIncomingURLString(HttpServletRequest request, HttpSession session) throws Exception {
	return FlowUtils.getIncomingURLString(request, session);
}
/****************************************************************************************************
* Defaults the navigator java object
****************************************************************************************************/
private void setNavigationDefault(HttpServletRequest request, HttpSession session) {
	NavigationControl nc = new NavigationControl();
	session.setAttribute("NAVIGATION_CONTROL", nc);	
}
/****************************************************************************************************
* Tells the user what the back navigation should be, also gets it in the allowed list of URLs
****************************************************************************************************/
protected void setNavigationBackDetails(HttpServletRequest request, HttpSession session, int type, String url, String altTag) {
	NavigationControl nc = (NavigationControl)session.getAttribute("NAVIGATION_CONTROL");
	// A new NavigationControl is created when none is in the session, and it is always stored
	// back. The next details of an existing object are kept.
	if (nc == null) {
		nc = new NavigationControl();	
	}	
	nc.backType = type;
	nc.backURL = url;
	nc.backAltTag = altTag;
	session.setAttribute("NAVIGATION_CONTROL", nc);
	// A null URL is still recorded as the back URL, but nothing is added to the allowable list.
	if (url != null) {
		addAllowableURL(session, url);
	}
}
/****************************************************************************************************
* Tells the user what the next navigation should be, also gets it in the allowed list of URLs
****************************************************************************************************/
protected void setNavigationNextDetails(HttpServletRequest request, HttpSession session, int type, String url, String altTag) {
	NavigationControl nc = (NavigationControl)session.getAttribute("NAVIGATION_CONTROL");
	// A new NavigationControl is created when none is in the session, and it is always stored
	// back. The back details of an existing object are kept.
	if (nc == null) {
		nc = new NavigationControl();	
	}
	nc.nextType = type;
	nc.nextURL = url;
	nc.nextAltTag = altTag;
	session.setAttribute("NAVIGATION_CONTROL", nc);
	// A null URL is still recorded as the next URL, but nothing is added to the allowable list.
	if (url != null) {
		addAllowableURL(session, url);
	}	
}
/****************************************************************************************************
* Returns a log level from the class name (log name) of the sub class
****************************************************************************************************/
protected int getLogLevel(Configuration localCfg) {
	try {
		// Reads the property "debug." followed by the subclass's fully qualified name. For
		// example, "debug.com.x.MyServlet=3" gives 3. A missing or non-numeric value gives 0.
		return new Integer(localCfg.getProperty("debug." + getClass().getName())).intValue();
	} catch (Exception e) {
		return 0;
	}
}
/****************************************************************************************************
* Used to register an error!
****************************************************************************************************/
protected abstract void setError(HttpServletRequest request, HttpSession session, String mainMsg, String minorMsg) throws ServletException;
/****************************************************************************************************
* Back button error screen
****************************************************************************************************/
protected String getBackError(Configuration cfg) {
	return cfg.getProperty("url.backerror");
}
/****************************************************************************************************
* Login screen
****************************************************************************************************/
protected String getLoginRedirect(Configuration cfg) {
	return cfg.getProperty("url.login");
}
/****************************************************************************************************
* Default home screen
****************************************************************************************************/
protected String getDefaultHomePage(Configuration cfg) {
	return cfg.getProperty("url.welcome");
}
/****************************************************************************************************
* Is the interpreting screen a popup?
****************************************************************************************************/
protected boolean isPopUp() {
	// Defaults to false. Overriding it to return true exempts the page from back button checking
	// in doPost.
	return false;
}
/****************************************************************************************************
* Is the interpreting screen an error page?
****************************************************************************************************/
protected boolean isErrorPage() {
	// Defaults to false. Overriding it to return true exempts the page from back button checking
	// in doPost.
	return false;
}
/****************************************************************************************************
* Is the interpreting screen allowable for use without log in?
****************************************************************************************************/
protected boolean isNoWebAppAllowed() {
	// Defaults to true when a subclass does not override it.
	return true;
}
/****************************************************************************************************
* Get the hand off from servlet
****************************************************************************************************/
protected abstract void doGetSpecifics(HttpServletRequest request, HttpServletResponse response, HashMap urlParams) throws Exception;
/****************************************************************************************************
* Post the hand off from servlet
****************************************************************************************************/
protected abstract void doPostSpecifics(HttpServletRequest request, HttpServletResponse response, HashMap urlParams) throws Exception;
/****************************************************************************************************
* A user customised check whether the page may be shown, implemented by the sub class
****************************************************************************************************/
protected abstract boolean isPageAllowed();
}
