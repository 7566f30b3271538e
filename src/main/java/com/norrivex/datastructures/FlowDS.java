/*
 * Serializable, read-only record of a flow: an id, a title, a type and a validity date range, all
 * set once by the constructor.
 */
package com.norrivex.datastructures;

import java.io.Serializable;
import java.util.Date;

public class FlowDS implements Serializable {
    private int flowID;
    private String flowTitle = null;
    private int flowType;
    private Date validFrom = null;
    private Date validTo = null;

    /**
     * The Date objects are stored as given, so later changes the caller makes to them show through
     * the getters.
     */
    public FlowDS(int sID, String title, int type, Date vFrom, Date vTo) {
        flowID = sID;
        flowTitle = title;
        flowType = type;
        validFrom = vFrom;
        validTo = vTo;
    }

    public int getFlowID() {
        return flowID;
    }

    public String getFlowTitle() {
        return flowTitle;
    }

    public int getFlowType() {
        return flowType;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    /**
     * Lists each field on its own line as "Label: value"; a null date prints as null.
     */
    @Override
    public String toString() {
        StringBuffer pw = new StringBuffer();
        pw.append("FlowID: ");
        pw.append(flowID);
        pw.append("\nFlowTitle: ");
        pw.append(flowTitle);
        pw.append("\nFlowType: ");
        pw.append(flowType);
        pw.append("\nValidFrom: ");
        pw.append(validFrom);
        pw.append("\nValidTo: ");
        pw.append(validTo);

        return pw.toString();
    }
}
