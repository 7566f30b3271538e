/*
 * Empty class declaring no fields, methods or functions of its own.
 */
package com.norrivex.variables;

public class SystemFunctions 
{
}
