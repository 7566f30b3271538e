/*
 * Stand-in for the unavailable third-party formula library com.hakansoft.Formula, written from
 * the callers in com.norrivex.variables and com.norrivex.processflow.
 */
package com.hakansoft.Formula;

/**
 * A formula that cannot be compiled. Codes: 1 syntax error, 3 unknown variable, 5 wrong number of
 * arguments, 6 unknown function, 9 wrong argument type.
 */
public class CompileException extends Exception {

    public CompileException(int code, int pos) {
        super("formula compile error " + code + " at " + pos);
    }
}
