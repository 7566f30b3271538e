/*
 * Serializable carrier of a return URL, a parameter map and an orgId, which is 0 by default.
 */
package com.norrivex.datastructures;

import com.norrivex.utils.Configuration;

import java.io.Serializable;
import java.util.HashMap;

public class ProcessParametersDS implements Serializable {
    private String returnURL = null;
    private HashMap params = null;
    private int orgId = 0;

    /**
     * Only this constructor creates an empty map; the two-argument one stores the given map, which
     * may be null.
     */
    public ProcessParametersDS() {
        params = new HashMap();
    }

    public ProcessParametersDS(String returnURL, HashMap params) {
        setParams(params);
        setReturnURL(returnURL);
    }

    public String getReturnURL() {
        return returnURL;
    }

    public HashMap getParams() {
        return params;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setReturnURL(String returnURL) {
        this.returnURL = returnURL;
    }

    public void setParams(HashMap params) {
        this.params = params;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    /**
     * Reads the level from a fixed property; a missing or non-numeric value makes the Integer
     * constructor throw NumberFormatException.
     */
    protected int getLogLevel(Configuration cfg) {
        return (new Integer(cfg.getProperty(
                    "debug.com.flowbuilder.datastructures.ProcessParametersDS"))).intValue();
    }
}
