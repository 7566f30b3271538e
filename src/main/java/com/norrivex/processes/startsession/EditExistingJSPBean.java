package com.norrivex.processes.startsession;

import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPPagingTable;

/**
 * Form bean for the edit-existing page. Every field starts non-null (empty strings, false, zero)
 * except the table.
 */
public class EditExistingJSPBean extends JSPBean {

    // when editing an existing flow
    private JSPPagingTable table = null;

    public JSPPagingTable getTable() {
        return table;
    }

    public void setTable(JSPPagingTable table) {
        this.table = table;
    }
	
    // the title entered for the session
    private String title = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        title = t;
    }

    private String flowKey = "";

    public String getFlowKey() {
        return flowKey;
    }

    public void setFlowKey(String fk) {
        flowKey = fk;
    }

    /**
     * Only stored here; the bean never compares it with maxPageSize.
     */
    private boolean moreThanMaxRows = false;

    public boolean getMoreThanMaxRows() {
        return moreThanMaxRows;
    }

    public void setMoreThanMaxRows(boolean m) {
        moreThanMaxRows = m;
    }

    /**
     * Zero until set. No range is enforced here.
     */
    private int maxPageSize = 0;

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public void setMaxPageSize(int ps) {
        maxPageSize = ps;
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
	
}
