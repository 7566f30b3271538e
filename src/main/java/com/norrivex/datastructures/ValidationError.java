/*
 * Serializable record of one validation failure: the variable, its value, a type string and the
 * error message.
 */
package com.norrivex.datastructures;

import com.norrivex.variables.Variable;

import java.io.Serializable;

public class ValidationError implements Serializable {
    public Variable var = null;
    public String errMsg = null;
    public String value = null;
    public String type = null;
}
