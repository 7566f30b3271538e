package com.norrivex.processes.startsession;

import com.norrivex.frameworks.JSPBean;

import java.util.Date;

/**
 * Form bean for the start-session page. The flow fields are copied from the chosen flow by
 * StartSessionServlet.primeJSPBean; title is what the user types.
 */
public class StartSessionJSPBean extends JSPBean {

    private String title = "";
	
    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        title = t;
    }

    private String flowTitle = "";
	
    public String getFlowTitle() {
        return flowTitle;
    }

    public void setFlowTitle(String t) {
        flowTitle = t;
    }

    /**
     * Holds the flow's type. Type 1 is the only one for which primeJSPBean also allows the
     * CloneExisting page.
     */
    private int flowType = 0;
	
    public int getFlowType() {
        return flowType;
    }

    public void setFlowType(int f) {
        flowType = f;
    }

    private int flowVersion = 0;
	
    public int getFlowVersion() {
        return flowVersion;
    }

    public void setFlowVersion(int f) {
        flowVersion = f;
    }

    /**
     * The expiry date of the current flow.
     */
    private Date flowExpiry = null;
	
    public Date getFlowExpiry() {
        return flowExpiry;
    }

    public void setFlowExpiry(Date f) {
        flowExpiry = f;
    }

    /**
     * The key supplied by the user on the form when they wish to run
     * this flow.
     */
    private String flowKey = "";
	
    public String getFlowKey() {
        return flowKey;
    }

    public void setFlowKey(String f) {
        flowKey = f;
    }

    /**
     * True means that the flow requires a key before sessions of that
     * flow can be started.
     */
    private boolean flowNeedingKey = false;
	
    public boolean isFlowNeedingKey() {
        return flowNeedingKey;
    }

    public void setFlowNeedingKey(boolean f) {
        flowNeedingKey = f;
    }

    /**
     * Empty by default.
     */
    private String employeeID = "";

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String e) {
        employeeID = e;
    }

    /**
     * Whether the employee ID is attached when the flow is turned into a session;
     * defaults to true.
     */
    private boolean flowAttachEmployee = true;
	
    public boolean isFlowAttachEmployee() {
        return flowAttachEmployee;
    }
	
    public void setFlowAttachEmployee(boolean f) {
        flowAttachEmployee = f;
    }
}
