/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

/**
 * A formula that failed while evaluated. Codes: 101 wrong argument type, 102 bad value,
 * 103 unknown function, 104 bad argument.
 */
public class RunTimeException extends Exception {

    public RunTimeException(int code, int pos) {
        super("formula run-time error " + code + " at " + pos);
    }
}
