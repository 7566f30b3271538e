package com.norrivex.servlets;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.datastructures.ValidationError;
import com.norrivex.frameworks.XSLServlet;
import com.norrivex.processflow.FlowFormMap;
import com.norrivex.processflow.ProcessFlowEngine;
import com.norrivex.processflow.ProcessFlowHelper;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.FlowUtils;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableReference;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;

/**
 * This is the servlet for running and submitting the details for a flow instance as
 * it progresses. The submitted details of each form are validated on the server side
 * and the form is re-rendered with the errors or warnings where required.
 * <p>
 * The process flow engine for the flow instance is kept in the session between requests.
 */
public class ProcessFlowServlet extends XSLServlet {
  /**
   * The main method that deals with incoming requests in the form parameters
   * and directs accordingly.
   */
  protected String post(HttpServletRequest request, HttpServletResponse response, HttpSession sess,
                        HashMap urlParams, Document doc)
    throws Exception {
    Configuration cfg = Globals.cfg;
    Log log = Globals.log;
    CoreConfigDS coreCfg = Globals.coreCfg;
    int logLevel = getLogLevel(cfg);

    log.write(logLevel, this.getClass().getName() + ".post");
    // DEBUG: dump all request parameters
    log.write(logLevel, "Request Parameters:");
    Enumeration params = request.getParameterNames();
    while (params.hasMoreElements()) {
      String param = (String) params.nextElement();
      log.write(logLevel, "  " + param + ": " + request.getParameter(param));
    }

    // get the flow form map, only retrieved so we know what the forms are
    ProcessFlowEngine ps = (ProcessFlowEngine) sess.getAttribute("PROCESS_FLOW_SFSB");
    if (ps == null) {
      throw new Exception("Process Flow Engine not found");
    }
    FlowFormMap map = ps.getFlowFormMap();

    // dom setup
    buildDOM(ps, doc);

    // has a continue button been pressed?
    if (wasButtonPressed(request, "continue")) {
      // flag the warnings that have been shown so the user can proceed to the next page,
      // then purge the errors from the engine
      Iterator itr = ps.getErrors().iterator();
      while (itr.hasNext()) {
        ValidationError ve = (ValidationError) itr.next();
        if (ve.type.equalsIgnoreCase("warning")) {
          ve.var.setWarningGiven();
        }
      }
      ps.setErrors(null);
      String ret = commonNextPage(doc, ps, sess);
      if (ret != null) {
        return ret;
      }
    }
    else if (wasButtonPressed(request, "change")) {
      String formFocus;
      // the user has opted to change the answer
      // reset any errors so we recreate the form
      ps.setErrors(null);
      // dom setup
      formFocus = ps.renderForm(doc, coreCfg);
      ps.setDOMFormFocus(doc, formFocus);
      // recreate the links so that the user can go back further
      addAllowableURL(sess, map.getMapURLs());
    }
    else if (wasButtonPressed(request, "prev")) {
      String formFocus;
      // simply grab the previous form id from the map and update the current form
      String prevForm = map.prevForm();
      ps.updateCurrentForm(prevForm);

      // dom setup
      if (prevForm != null) {
        formFocus = ps.renderForm(doc, coreCfg);
        ps.setDOMFormFocus(doc, formFocus);
        // recreate the links so that the user can go back further
        addAllowableURL(sess, map.getMapURLs());
      }
    }
    else {
      // at this point we need to extract the form contents - validate...
      HashMap formVariables = extractFlowVariables(request);

      // validate the form variables - ranges etc
      Collection errors = validateForm(request, sess, ps, formVariables, coreCfg);
      // we are submitted an answer - assume all errors reset...
      ps.setErrors(errors);

      if (errors != null) {
        // recreate the form...
        // the render will use the errors to highlight the area for corrections
        ps.renderForm(doc, coreCfg);

        if (ps.isWarningOnly()) {
          // simply "prepare" or "partially reinitialize" the variables...
          map.reinitVars(coreCfg);
          // warning, we should update the variables
          ps.updateVariables(null);
        }

        // recreate the links so that the user can go back further
        addAllowableURL(sess, map.getMapURLs());

        // ensure bean is returned to session - sideffect due to recreating the entire bean
        sess.setAttribute("PROCESS_FLOW_SFSB", ps);

        return null;
      }
      else {
        // reinitialize the variables of the map
        map.reinitVars(coreCfg);
        // update all the possible variables
        ps.updateVariables(null);

        String ret = commonNextPage(doc, ps, sess);
        if (ret != null) {
          return ret;
        }
      }
    }

    // add navigation (back-forward) links if applicable
    if (map.isFirstForm()) {
      setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_DEFAULT, null, null);
    }
    else {
      setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_POST, null, null);
    }

    // re-add the bean to the session
    sess.setAttribute("PROCESS_FLOW_SFSB", ps);

    if (cfg.getProperty("performance.processflow.gc").equalsIgnoreCase("true")) {
      System.gc();
    }

    return null;
  }

  /**
   * Starts or edits a flow instance, or moves to a selected form of the flow
   * that is being viewed.
   */
  protected String get(HttpServletRequest request, HttpServletResponse response, HttpSession sess,
                       HashMap urlParams, Document doc)
    throws Exception {
    Configuration cfg = Globals.cfg;
    Log log = Globals.log;
    CoreConfigDS coreCfg = Globals.coreCfg;
    int logLevel = getLogLevel(cfg);

    log.write(logLevel, this.getClass().getName() + ".get");
    // dummy marker to indicate nothing in history before this entry
    // alternative is for the next page to be the start... really need
    // a marker to indicate that all previous entries should be removed
    addHistoryURL(sess, FlowConstants.URL_DUMMY_HISTORY);

    // flow created
    ProcessFlowEngine ps = null;
    FlowFormMap map = null;

    String form = (String) urlParams.get("form");
    String mode = (String) urlParams.get("mode");
    log.write(logLevel, "ProcessFlowServlet.get, form: " + form);
    if (form != null && !form.equals("")) {
      // grab the bean
      ps = (ProcessFlowEngine) sess.getAttribute("PROCESS_FLOW_SFSB");
      if (ps == null) {
        throw new Exception("Process Flow Engine not found");
      }

      // reset any errors
      ps.setErrors(null);

      map = ps.getFlowFormMap();
      // let us see what it is, simply for sanity checking
      log.write(logLevel, map.showMap().toString());

      // set the current form encountered in the form map
      map.setCurrentFormID(form);
      // update instance bean with selected one
      ps.updateCurrentForm(form);

      // add navigation (back-forward) links if applicable
      // happens to be forward normally
      setNavigationNextDetails(request, sess, FlowConstants.NC_NEXT_TYPE_POST, null, null);

      if (map.isFirstForm()) {
        setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_DEFAULT, null, null);
      }
      else {
        setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_POST, null, null);
      }
    }
    else {
      if (mode != null && mode.equalsIgnoreCase("gen")) {
        // generate documents...
        return performGen(sess, coreCfg);
      } // generate documents

      // create a flow instance
      ps = new ProcessFlowEngine(log, cfg);

      log.write(logLevel, "ProcessFlowServlet.get, mode: " + mode);
      if ("edit".equalsIgnoreCase(mode)) {
        // retrieve csid, ownerId from parameter
        // load the CS via the ID
        String csid = (String) urlParams.get("csid");
        log.write(logLevel, "ProcessFlowServlet.get, csid: " + csid);
        ps.editCS(new Integer(csid), (String) urlParams.get("ownerId"), coreCfg);

        // reuse the old form navigation if applicable
        map = ps.getFlowFormMap();

        // will automatically move to next link if appropriate
        String retURL = doPassthroughCheck(map, ps, sess);
        if (!retURL.equalsIgnoreCase("")) {
          return retURL;
        }

        // reset to the current form ID
        // be careful about the findVariable use here!
        Variable currentForm = ProcessFlowHelper.findVariable(ps.getVarCtxs(),
          new VariableReference("FlowInstance", "CurrentFormID"));
        map.setCurrentFormID(currentForm.getValue(), true);
      }
      else {
        // retrieve flowid, title, ownerId from parameters
        // If ownerId is null then this is an anonymous user,
        // random uuid assigned. The ownerId is a unique
        // identifier we can use to retrieve a previous instance

        int flowId = new Integer((String) urlParams.get("flowId"));
        // replace the escaped ampersand in the title
        String newTitle = FlowUtils.replaceEx((String) urlParams.get("title"), "<amp;>", "&");
        String ownerID = (String) urlParams.get("ownerId");
        if (ownerID == null) {
          // create a unique id for an anonymous user
          ownerID = UUID.randomUUID().toString();
        }
        // populate process flow bean appropriately
        ps.createCS(newTitle, flowId, ownerID, coreCfg);

        map = ps.getFlowFormMap();

        // will automatically move to next link if appropriate
        String retURL = doPassthroughCheck(map, ps, sess);
        if (!retURL.equalsIgnoreCase("")) {
          return retURL;
        }
      }

      // add navigation (back-forward) links if applicable
      if (map.isFirstForm()) {
        setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_DEFAULT, null, null);
      }
      else {
        setNavigationBackDetails(request, sess, FlowConstants.NC_BACK_TYPE_POST, null, null);
      }
      // always a forward probably going to follow
      setNavigationNextDetails(request, sess, FlowConstants.NC_NEXT_TYPE_POST, null, null);
    } // if a map point was submitted (reconnection)

    // dom setup
    buildDOM(ps, doc);
    String formFocus = ps.renderForm(doc, coreCfg);
    ps.setDOMFormFocus(doc, formFocus);

    // record URLs we can get to (under or on this URL) so that we can tidy after ourselves
    addAllowableURL(sess, map.getMapURLs());

    // ensure the bean is added back to the session
    sess.setAttribute("PROCESS_FLOW_SFSB", ps);

    if (cfg.getProperty("performance.processflow.gc").equalsIgnoreCase("true")) {
      System.gc();
    }

    return null;
  }

  /**
   * Checks if we can automatically move to the next page and
   * returns the URL to go to.
   */
  private String doPassthroughCheck(FlowFormMap map, ProcessFlowEngine ps, HttpSession sess) {
    if (!map.hasForms()) {
      // bean is added back to the session
      sess.setAttribute("PROCESS_FLOW_SFSB", ps);

      // move directly to the generate document page...
      String url = getGendocsURL();
      addAllowableURL(sess, url);
      return "GeneratingDocuments?url=" + url;
    }

    // we have forms to process
    return "";
  }

  /**
   * Handled dynamically based on the session contents.
   */
  protected String getXSLName() {
    return null;
  }

  /**
   * Only grab the forms here!
   */
  protected String getXSLName(HttpSession sess) {
    Log log = Globals.log;
    // Get engine...
    ProcessFlowEngine ps = (ProcessFlowEngine) sess.getAttribute("PROCESS_FLOW_SFSB");
    if (ps == null) {
      log.write(Log.ERROR, "ProcessFlowServlet.getXSLName() Process Flow SFSB not found in session");
      return null;
    }

    if (!ps.isWarningOnly()) {
      return "/Docform";
    }
    // flows with warnings only, we just display the warnings
    else {
      return "/DocformWarning";
    }
  }

  /**
   * Always false.
   */
  protected boolean isPageAllowed() {
    return false;
  }

  /**
   * Takes all flow variables submitted from the client
   * and stores them for processing...
   */
  protected HashMap extractFlowVariables(HttpServletRequest request) {
    Configuration cfg = Globals.cfg;
    Log log = Globals.log;
    int logLevel = getLogLevel(cfg);

    log.write(logLevel, this.getClass().getName() + ".extractFlowVariables()");
    HashMap variables = new HashMap();

    // set a map up, we can totally ignore instances we do not require...
    Enumeration params = request.getParameterNames();
    while (params.hasMoreElements()) {
      String param = (String) params.nextElement();
      // is it a flow variable?
      if (param.startsWith("FlowDefinition_")) {
        // ok store this for update...
        // get the bit after the key word prefix...
        String paramName = param.substring(15);
        variables.put(paramName, request.getParameter(param));
      }
      if (param.startsWith("checkboxFlowDefinition_")) {
        // ok store this for update...
        // get the bit after the key word prefix...

        // several checked values are taken as "true"
        String[] paramValues = request.getParameterValues(param);
        String paramValue = null;
        if (paramValues.length == 1) {
          paramValue = paramValues[0];
        }
        if (paramValues.length > 1) {
          paramValue = "true";
        }

        String paramName = param.substring(23);
        variables.put(paramName, paramValue);
      }
    } // parameter capture

    if (log.isDebug(logLevel)) {
      Set debug = variables.entrySet();
      Iterator itr = debug.iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        log.write(logLevel, entry.getKey() + ": " + entry.getValue());
      }
    }

    return variables;
  }

  /**
   * Validates submitted flow variables. Sets errors in the session
   * if need be and returns them, otherwise returns null.
   */
  private Collection validateForm(HttpServletRequest request, HttpSession sess,
                                  ProcessFlowEngine ps, HashMap formVariables, CoreConfigDS coreCfg)
    throws Exception {
    Collection errors = ps.validateVariables(formVariables, coreCfg);
    if (errors != null && errors.size() > 0) {
      // set errors in the servlet context...
      StringBuffer errMsg = new StringBuffer();
      StringBuffer focus = new StringBuffer();
      // created by validation, structured collate for error message...
      ps.collateErrors(errors, errMsg, focus);
      setError(request, sess, errMsg.toString(), focus.toString());
    }
    else {
      errors = null;
    }
    return errors;
  }

  /**
   * Determines whether a button with the specified name was pressed.
   */
  protected boolean wasButtonPressed(HttpServletRequest request, String button) {
    String buttonx = request.getParameter(button + ".x");
    String buttony = request.getParameter(button + ".y");
    return (buttonx != null && !buttonx.equals("") && !buttonx.equals("0") &&
      buttony != null && !buttony.equals("") && !buttony.equals("0"));
  }

  /**
   * Processes the transition to the next page, or returns the URL of the
   * document generation page when there is no further page.
   */
  protected String commonNextPage(Document doc, ProcessFlowEngine ps, HttpSession sess)
    throws Exception {
    CoreConfigDS coreCfg = Globals.coreCfg;

    boolean anotherPage = ps.commonNextPage(doc, coreCfg);
    if (anotherPage) {
      addAllowableURL(sess, ps.getFlowFormMap().getMapURLs());
    }
    else {
      // set front-end to generating documents
      String url = getGendocsURL();
      addAllowableURL(sess, url);
      return "GeneratingDocuments?url=" + url;
    }
    return null;
  }

  /**
   * Retrieves the URL for the next page after that displayed by this page.
   */
  protected String getListDocsURL(ProcessFlowEngine ps) {
    return "ListGeneratedDocs?csid=" + ps.getCsId();
  }

  /**
   * Retrieves the URL to get to the page that handles document generation.
   */
  protected String getGendocsURL() {
    return "ProcessFlow?mode=gen";
  }

  /**
   * Lets the engine build its content into the DOM.
   */
  protected void buildDOM(ProcessFlowEngine ps, Document doc) throws Exception {
    // dom setup
    ps.buildDOM(doc);
  }

  /**
   * Generates the documents and returns the URL of the page listing them.
   */
  protected String performGen(HttpSession sess, CoreConfigDS coreCfg) throws Exception {
    // retrieve the process flow bean from the session
    ProcessFlowEngine ps = (ProcessFlowEngine) sess.getAttribute("PROCESS_FLOW_SFSB");
    if (ps == null) {
      throw new Exception("Process Flow Engine not found");
    }

    // generate the documents for the instance, resulting in a case study
    ps.draftCS(coreCfg);

    // updated flow instance
    sess.setAttribute("PROCESS_FLOW_SFSB", ps);

    return getListDocsURL(ps);
  }
}
