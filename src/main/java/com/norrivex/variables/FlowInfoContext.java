package com.norrivex.variables;

import com.norrivex.datastore.FlowDefinition;
import com.norrivex.datastore.FlowDefinitionVariables;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The "FlowInfo" context: read-only facts of the flow definition version in use (Title, FlowID,
 * Type, VersionID, ValidFrom, ValidTo, ExternalID), read through FlowDefinition's accessors.
 */
public class FlowInfoContext extends VariableContext {

    private static final String CONTEXT_NAME = "FlowInfo";
    private FlowDefinition fd;

    public FlowInfoContext(FormulaHandler fh, FlowDefinition fd, HashMap varCtxs, Configuration cfg, Log log) throws Exception {
        super(fh, CONTEXT_NAME, varCtxs, cfg, log);
        this.fd = fd;
        String[] varNames = FlowDefinitionVariables.FLOWINFO_CONTEXT_VARIABLES;
        String[] varTypes = FlowDefinitionVariables.FLOW_EJB_VARIABLE_TYPES;
        for (int i = 0; i < varNames.length; i++) {
            currentVars.put(varNames[i], createVariable(varNames[i], varTypes[i]));
        }
        createDepMap();
        createDepMap2();
    }

    protected void readContext(HashMap loadVars) throws Exception {
        String[] varNames = FlowDefinitionVariables.FLOWINFO_CONTEXT_VARIABLES;
        String[] accessors = FlowDefinitionVariables.FLOW_ACCESSOR_METHODS;
        for (int i = 0; i < varNames.length; i++) {
            Method getterMethod = FlowDefinition.class.getMethod(accessors[i]);
            Object returnObj = getterMethod.invoke(fd);
            if (returnObj != null)
                ((Variable)loadVars.get(varNames[i])).setValue(returnObj.toString());
        }
    }

    /** The flow definition is never changed from a session, so nothing is written. */
    protected void writeContext(HashMap changedVars) throws Exception {
    }

    protected boolean hasVarNos() {
        return false;
    }

    /** Logs at the level of the FlowInstance context, its sibling. */
    protected String getDebugEntryName() {
        return "debug.com.flowbuilder.variables.FlowInstanceContext";
    }
}
