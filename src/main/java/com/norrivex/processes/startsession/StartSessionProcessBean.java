/*
 * Per-session state for starting a session from a flow: StartSessionServlet stores it under
 * PROCESS_BEAN_START_SESSION, sets the flow found for the current date in get, and reads it back
 * in post.
 */
package com.norrivex.processes.startsession;

import com.norrivex.datastore.FlowDefinitionVariables;
import com.norrivex.frameworks.ProcessBean;

public class StartSessionProcessBean extends ProcessBean {

    /**
     * The flow from which we are to create the session
     */
    private FlowDefinitionVariables flow = null;
	
    public FlowDefinitionVariables getFlow() {
        return flow;
    }

    public void setFlow(FlowDefinitionVariables f) {
        flow = f;
    }

    private String mode = null;
	
    public String getMode() {
        return mode;
    }

    public void setMode(String m) {
        mode = m;
    }

    private boolean flowNeedingKey = false;

    /**
     * Returns -1 while no flow is set.
     */
    public int getFlowType() {
        if (flow == null)
            return -1;
        else {
            return flow.flowType;
        }
    }

}
