/*
 * Serializable link record: the target form, an optional condition with its context and variable
 * name, and flags for whether the link is conditional and whether it has been visited.
 */
package com.norrivex.datastructures;

import java.io.Serializable;

public class FlowFormMapLinkDS implements Serializable {
    public String condition = null;
    public String conditionCtx = null;
    public String conditionVarName = null;
    public String linkForm = null;
    public boolean conditional = false;
    public boolean visited = false;

    /**
     * Ignores this object and returns a new one copied from the argument. Each non-null string
     * becomes a new String with the same characters, nulls stay null, and the two flags are
     * copied. A null argument throws NullPointerException.
     */
    public FlowFormMapLinkDS clone(FlowFormMapLinkDS link) {
        FlowFormMapLinkDS obj = new FlowFormMapLinkDS();

        if (link.condition != null) {
            obj.condition = new String(link.condition);
        } else {
            obj.condition = null;
        }

        obj.conditional = link.conditional;

        if (link.conditionCtx != null) {
            obj.conditionCtx = new String(link.conditionCtx);
        } else {
            obj.conditionCtx = null;
        }

        if (link.conditionVarName != null) {
            obj.conditionVarName = new String(link.conditionVarName);
        } else {
            obj.conditionVarName = null;
        }

        if (link.linkForm != null) {
            obj.linkForm = new String(link.linkForm);
        } else {
            obj.linkForm = null;
        }

        obj.visited = link.visited;

        return obj;
    }
}
