/*
 * Serves the /editexisting page with an EditExistingJSPBean as its form; post writes a trace entry
 * to the global log and returns null, and get returns null without touching the request or
 * session.
 */
package com.norrivex.processes.startsession;

import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPServlet;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditExistingServlet extends JSPServlet {

    protected String post(HttpServletRequest request, 
        HttpServletResponse response, 
        HttpSession sess,
        HashMap urlParamsMap,
        JSPBean jspBean) throws Exception {

        Configuration cfg = Globals.cfg;
        Log log = Globals.log;

        // The level comes from getLogLevel(cfg) and the message is the runtime class name plus
        // ".post", so a subclass would log under its own name.
        log.write(getLogLevel(cfg),this.getClass().getName() + ".post");

        return null;
    }

    protected String get(HttpServletRequest request,
        HttpServletResponse response,
        HttpSession sess, 
        HashMap urlParamsMap,
        JSPBean jspBean) throws Exception {

        return null;

    }

    protected String getJSPName() {
        return "/editexisting";
    }

    /**
     * The bean class is loaded by its fully qualified name, so this string must follow any rename
     * or move of EditExistingJSPBean.
     */
    protected Class getJSPBeanClass() throws ClassNotFoundException {
        return Class.forName("com.norrivex.processes.startsession.EditExistingJSPBean");
    }

    protected boolean isPageAllowed() {
        return false;
    }

    private int cloneSession(HttpServletRequest request, 
        HttpServletResponse response, 
        HttpSession sess,
        HashMap urlParamsMap,
        EditExistingJSPBean formBean,
        int sourceCSID) throws Exception {

        return 0;

    }

}
