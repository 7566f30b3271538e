package com.norrivex.frameworks;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// A simple extension to the ControllerServlet
// Differs from the XSLServlet by working with a bean
public abstract class JSPServlet  extends ControllerServlet {
		
	/**
	 * A GET keeps the session bean only when the URL carries retainjsp, with any value. Otherwise
	 * a fresh bean replaces it in the session and earlier state is lost.
	 */
	public final void doGetSpecifics(HttpServletRequest req, HttpServletResponse resp, HashMap urlParams)  
	throws Exception {
		HttpSession sess = req.getSession();
        String retain = (String)urlParams.get("retainjsp");

        JSPBean jspBean = null;       
        // Reuse the session bean only when retainjsp is given, otherwise create it anew
        if (retain!=null) {
        	jspBean = (JSPBean) sess.getAttribute(getJSPBeanKey());
        	// A bean of another class stored under the same key is replaced.
        	if (jspBean==null || !getJSPBeanClass().isInstance(jspBean)) {
    			jspBean = createNewJSPBean(sess);
        	}
        } else {
        	jspBean = createNewJSPBean(sess);
        }

		// Call the servlet's get method
		String nextServlet = get(req, resp, sess, urlParams, jspBean);       
		// A non-null result is a redirect target. It must be registered as allowable before
		// redirecting, and no JSP is rendered.
		if (nextServlet!=null) {
			// Register the target in the  ControllerServlet and return
			addAllowableURL(sess,nextServlet);
			// Now redirect to next servlet
			redirectRequest(nextServlet,req,resp);
		}
		else {
			// There has been no redirect so set requestNo ready for JSP processing
			if (!isPopUp()) {
				// Popups leave the session request number unchanged.
				jspBean.setRequestNo(FlowUtils.getNextRequestNo(sess));
			}
			// Call jsp
			runJSP(getJSPName(), req, resp, jspBean);
		}
		
	}

	public final void doPostSpecifics(HttpServletRequest req, HttpServletResponse resp, HashMap urlParams)  
	throws Exception {
		HttpSession sess = req.getSession();
        JSPBean jspBean = (JSPBean) sess.getAttribute(getJSPBeanKey());
        if (jspBean==null || !getJSPBeanClass().isInstance(jspBean)) 
        	jspBean = createNewJSPBean(sess);
        // The focus field is cleared before the request is mapped, so focus left by an earlier
        // error does not persist.
        jspBean.setFocusField("");
        jspBean.mapRequestParams(req);
        String nextServlet = post(req, resp, sess, urlParams, jspBean);

        if (nextServlet!=null) {
			// Register the target in the  ControllerServlet and return
			addAllowableURL(sess,nextServlet);
			// Now redirect to next servlet
			redirectRequest(nextServlet,req,resp);
		}
        else {
			// There has been no redirect so set requestNo ready for JSP processing
			if (!isPopUp()) {
				jspBean.setRequestNo(FlowUtils.getNextRequestNo(sess));
			}
			// Call jsp
			runJSP(getJSPName(), req, resp, jspBean);
        }
	}
	

	private void runJSP(String url, HttpServletRequest req, HttpServletResponse resp, JSPBean jspBean)  
	throws ServletException, IOException {
		Configuration cfg = Globals.cfg;
		String jspLocation = cfg.getProperty("jsp.location");
		// jsp.location must end with a path separator, e.g. "/jsp/" + "Login" gives
		// "/jsp/Login.jsp".
		RequestDispatcher rd = getServletContext().getRequestDispatcher(jspLocation + url + ".jsp");
		rd.forward(req,resp);
	}
	
	/**
	 * On any failure a ServletException carries the cause and nothing is stored in the session.
	 */
	protected JSPBean createNewJSPBean(HttpSession sess) throws ServletException {
        try {
        	// Create and fill the JSP Bean
        	JSPBean jspBean = (JSPBean)getJSPBeanClass().newInstance();
        	jspBean.setLog(Globals.log);
        	// Store it in the session
        	sess.setAttribute(getJSPBeanKey(),  jspBean);
        	return jspBean;
        }
        catch (Exception e) {
        	// Creation failed, no bean is returned
        	throw new ServletException(e);
        }
	}
	
	private String getJSPBeanKey() {
		// Defaults to jspBean
		if (isPopUp()) return "popupJSPBean";
		return "jspBean";
	}
	
	// Records the error message and the field to focus on the session bean
	protected final void setError(HttpServletRequest req, HttpSession sess, String errMsg, String formControl) throws ServletException {
		// The bean must already be stored under this servlet's key.
		JSPBean jspBean = (JSPBean) sess.getAttribute(getJSPBeanKey());
		if (jspBean==null) throw new ServletException("No jspBean in session");
		jspBean.setErrMsg(errMsg);
		jspBean.setFocusField(formControl); 
	}

	protected abstract String post(HttpServletRequest req, HttpServletResponse resp, HttpSession sess, HashMap urlParams, JSPBean jspBean) throws Exception;	
	protected abstract String get(HttpServletRequest req, HttpServletResponse resp, HttpSession sess, HashMap urlParams, JSPBean jspBean) throws Exception;
	protected abstract boolean isPageAllowed();	
	protected abstract String getJSPName();
	protected abstract Class getJSPBeanClass() throws ClassNotFoundException;
	
}
