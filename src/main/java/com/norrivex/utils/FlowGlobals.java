package com.norrivex.utils;

import com.norrivex.variables.FunctionManager;

/**
 * Global variables which need to be accessed in many parts of the program
 * 
 */

public class FlowGlobals
{
    
    public static Log log = null;
    
    public static Configuration cfg = null;
    
    public static FunctionManager fm = null;
    
}
