package com.norrivex.servlets;

import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPServlet;
import com.norrivex.utils.FlowConstants;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class URLOrBackErrorServlet extends JSPServlet {
  protected String get(
    HttpServletRequest request,
    HttpServletResponse response,
    HttpSession sess,
    HashMap urlParams,
    JSPBean jspBean
  ) throws Exception {
    // dummy marker to indicate nothing in history before this entry
    // alternative is for the next page to be the start... really need
    // a marker to indicate that all previous entries should be removed
    addHistoryURL(sess, FlowConstants.URL_DUMMY_HISTORY);
    
    return null;
  }

  protected String post(
    HttpServletRequest request,
    HttpServletResponse response,
    HttpSession sess,
    HashMap urlParams,
    JSPBean jspBean
  ) throws Exception {
    return null;
  }

  protected boolean isPageAllowed() {
    return true;
  }

  protected Class getJSPBeanClass() throws ClassNotFoundException {
    return Class.forName("com.norrivex.jspbeans.URLOrBackErrorBean");
  }

  protected String getJSPName() {
    return "/urlOrBackError";
  }

  protected int getLogLevel() {
    return 0;
  }

}
