/*
 * Both methods are native, implemented in the CreateGUID library loaded when the class
 * initialises.
 */
package com.norrivex.utils;

public class CreateGUID
{
	static
	{
		System.loadLibrary("CreateGUID");
	}
	
	public native static String createGUID();
	
	public native static String createFormattedGUID();
}
