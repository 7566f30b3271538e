/*
 * Starts a session from a flow in two steps. get looks up the flow valid now, by flowExtId or else
 * flowId. When showStartPage=false it redirects at once to ProcessFlow<type>; otherwise it fills
 * the form bean and keeps a StartSessionProcessBean in the HTTP session. With mode=return, get
 * reuses that bean instead of looking the flow up. post then checks the entered title and builds
 * the same ProcessFlow URL from the stored bean, so get must have run first in the same session.
 */
package com.norrivex.processes.startsession;

import com.norrivex.datastore.FlowDefinition;
import com.norrivex.datastore.FlowDefinitionVariables;
import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPServlet;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StartSessionServlet extends JSPServlet {

    protected String post(HttpServletRequest request, 
        HttpServletResponse response, 
        HttpSession sess,
        HashMap urlParamsMap,
        JSPBean jspBean) throws Exception {

        Configuration cfg = Globals.cfg;
        Log log = Globals.log;

        log.write(getLogLevel(cfg),this.getClass().getName() + ".post");

        StartSessionProcessBean pb = (StartSessionProcessBean) sess.getAttribute("PROCESS_BEAN_START_SESSION");

        StartSessionJSPBean formBean = (StartSessionJSPBean) jspBean;

        // Null, empty and whitespace-only titles are all rejected, with the error attached to the
        // title field.
        if (formBean.getTitle() == null || formBean.getTitle().equals("") || formBean.getTitle().trim().equals("")) {
            setError(request,sess,"Please supply a name","title");
            return null;
        } else {

            // reject titles containing illegal characters, the title is passed on in a URL
            if (containsIllegalChars(formBean.getTitle())) {
                setError(request,sess,"Invalid name, please do not use punctuation or any other special characters","title");
                return null;
            }

            // The trimmed title has each & turned into <amp;> so that it cannot start a new query
            // parameter, e.g. "R&D" becomes "R<amp;>D".
            String newTitle = FlowUtils.replaceEx(formBean.getTitle().trim(),"&","<amp;>");
            // For flow type 2 and flowID 15 with title "Q1" this gives
            // "ProcessFlow2?mode=new&flowId=15&title=Q1".
            return "ProcessFlow" + pb.getFlowType() + "?mode=new&flowId=" + pb.getFlow().flowID + "&title=" + newTitle;
        }

    }

    protected String get(HttpServletRequest request,
        HttpServletResponse response,
        HttpSession sess, 
        HashMap urlParamsMap,
        JSPBean jspBean) throws Exception {

        Configuration cfg = Globals.cfg;
        Log log = Globals.log;
        StartSessionProcessBean pb = null;
		
        String mode = (String) urlParamsMap.get("mode");
        // mode=return, in any letter case, skips the lookup and refills the form from the process
        // bean already in the session.
        if (mode != null && mode.equalsIgnoreCase("return")) {
            pb = (StartSessionProcessBean) sess.getAttribute("PROCESS_BEAN_START_SESSION");
            primeJSPBean(request,response,sess,urlParamsMap,jspBean,pb);
        } else {

            pb = new StartSessionProcessBean();

            FlowDefinition flow = findFlow(urlParamsMap,pb,cfg,log);

            // The bean's flow is taken from the FlowDefinition's current variables, overwriting
            // what findFlow set.
            pb.setFlow(flow.getCurrentVars());

            boolean skipPage = false;

            // Only the value false, ignoring case, skips the page; a missing or different value
            // shows it.
            String showStartPage = (String) urlParamsMap.get("showStartPage");
            if (showStartPage != null && showStartPage.equalsIgnoreCase("false"))
                skipPage = true;

            if (skipPage) {
                String title = flow.getFlowTitle();
                String paramTitle = (String) urlParamsMap.get("title"); // title is optional parameter
                // The optional title parameter replaces the flow's own title only when it is
                // non-empty and has no illegal characters; otherwise the flow title is used
                // without any error, and employeeId is fixed at 0.
                if (paramTitle != null && !paramTitle.equals("") && !containsIllegalChars(paramTitle))
                    title = paramTitle;
                String newTitle = FlowUtils.replaceEx(title,"&","<amp;>");
                return "ProcessFlow" + pb.getFlowType() + "?mode=new&flowId=" + pb.getFlow().flowID + "&title=" + newTitle + "&employeeId=0";
            } else {
                primeJSPBean(request,response,sess,urlParamsMap,jspBean,pb);
                addHistoryURL(sess,getIncomingURLString(request,sess));

            }

        }

        // Reached only when the page is shown or mode=return, so the skip-page redirect leaves the
        // session's process bean as it was.
        sess.setAttribute("PROCESS_BEAN_START_SESSION", pb);

        return null;

    }

    protected String getJSPName() {
        return "/startsession";
    }

    /**
     * Plain substring search for each FlowConstants.ILLEGAL_CHARS entry; it stops at the first
     * hit, and an empty list accepts every title.
     */
    private boolean containsIllegalChars(String title) {
        String []illegalChars = FlowConstants.ILLEGAL_CHARS;
        for (int i = 0; i < illegalChars.length; i++) {
            if (title.indexOf(illegalChars[i]) != -1)
                return true;
        }
        return false;
    }

    protected Class getJSPBeanClass() throws ClassNotFoundException {
        return Class.forName("com.norrivex.processes.startsession.StartSessionJSPBean");
    }

    protected boolean isPageAllowed() {
        return false;
    }

    protected FlowDefinition findFlow(HashMap urlParamsMap, StartSessionProcessBean pb, Configuration cfg, Log log) throws Exception {

        boolean findByExternalId = true;
        int flowId = 0;
		
        String flowExternalId = (String) urlParamsMap.get("flowExtId");
		
        // If we have a flow external ID then we'll use that, otherwise default to an internal one.
        if (flowExternalId == null || flowExternalId.equals("")) {
            // Without an external ID, flowId must be present and numeric, otherwise the Integer
            // constructor throws NumberFormatException.
            flowId = new Integer((String) urlParamsMap.get("flowId"));
            findByExternalId = false;
        }
		
        FlowDefinitionVariables flow = null;
        
        FlowDefinition fd = new FlowDefinition(log,cfg);
        // Both lookups pass the current time, so the flow version valid at this moment is the one
        // chosen.
        if (findByExternalId)
            flow = fd.findByDateAndExternalId(flowExternalId,new Date(System.currentTimeMillis()));
        else
            flow = fd.findByDate(flowId,new Date(System.currentTimeMillis()));

        pb.setFlow(flow);

        return fd;
    }

    protected void primeJSPBean(HttpServletRequest request, 
        HttpServletResponse response, 
        HttpSession sess,
        HashMap urlParamsMap,
        JSPBean jspBean,
        StartSessionProcessBean pb) throws Exception {

        FlowDefinitionVariables flow = pb.getFlow();

        StartSessionJSPBean formBean = (StartSessionJSPBean) jspBean;

        formBean.setFlowTitle(flow.flowTitle);
        formBean.setFlowType(flow.flowType);
        formBean.setFlowVersion(flow.versionID);
        formBean.setFlowExpiry(flow.validToDate);
        formBean.setFocusField("title");

        // Author flows allow both CloneExisting and EditExisting to be reached from this page;
        // every other type allows only EditExisting.
        if (flow.flowType == FlowConstants.FLOW_TYPE_AUTHOR) {
            addAllowableURL(sess,"CloneExisting");
            addAllowableURL(sess,"EditExisting");
        } else {
            addAllowableURL(sess,"EditExisting");
        }

    }
	
}
