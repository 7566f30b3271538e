package com.norrivex.frameworks;

import com.norrivex.utils.FlowUtils;

import java.io.Serializable;

/**
 * Base of the datastore value holders (the *Variables classes): serializable, with the
 * null-safe string comparison their equals methods use.
 */
public class FlowVariables implements Serializable {

    /** True when both are null, or both are set and equal once trimmed. */
    protected static boolean strEquals(String value1, String value2) {
        return FlowUtils.strEquals(value1, value2);
    }
}
