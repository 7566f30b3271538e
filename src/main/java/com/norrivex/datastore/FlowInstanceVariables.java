package com.norrivex.datastore;

import com.norrivex.frameworks.FlowVariables;
import com.norrivex.utils.FlowUtils;

import java.util.Date;

public class FlowInstanceVariables extends FlowVariables {
    /**
        *  For CSInfo Object
        */
    static public final String[] CS_ACCESSOR_METHODS = {"getCSID", "getTitle", "getCurrentFormID", "getStatus", "getOwnerID", "getLastModified"};
    /**
     * These three arrays are parallel and must keep the same length and order. For example, index
     * 0 pairs getCSID with context name "CSID" and type "NUMBER".
     */
    static public final String[] CSINFO_CONTEXT_VARIABLES = {"CSID", "Title", "CurrentFormID", "Status", "OwnerID", "LastModified"};
    static public final String[] CS_EJB_VARIABLE_TYPES = {"NUMBER", "STRING", "STRING", "NUMBER", "STRING", "DATE"};

    /** The actual key of the table! */
    public int cSID;

    /**
      * The id of the user which owns this FlowInstance
      */
    public String ownerID;

    /**
        * The ID of the FlowDefinition we're currently working within
        */
    public int flowID;

    /**
        * The ID of the Version of the FlowDefinition we're currently working
        * within
        */
    public int versionID;

    /**
      * The title of this FlowInstance.
      */
    public String title;

    /**
      * This is the status of this particular instance of the flow
      */
    public int status;

    /** The date when the FlowInstance was firstly created */
    public Date creationDate;

    /** The date when the FlowInstance was last modified */
    public Date lastModified;

    /**
      * Current page of the FlowInstance
      */
    public String currentFormID;

    /**
     * Compares key, owner, version, status, both dates and current form. flowID and title are not
     * part of the comparison.
     */
    public boolean equals(FlowInstanceVariables obj) {
        if ((cSID == obj.cSID) && strEquals(ownerID, obj.ownerID) && (versionID == obj.versionID) &&
                (status == obj.status) && FlowUtils.dateEquals(creationDate, obj.creationDate) &&
                FlowUtils.dateEquals(lastModified, obj.lastModified) && strEquals(currentFormID, obj.currentFormID)) {
            return true;
        }

        return false;
    }
}
