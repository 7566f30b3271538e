/*
 * Wraps a java.util.Calendar that holds either the current moment or a date parsed from a
 * yyyy-mm-dd string, and formats it with SimpleDateFormat patterns. The string constructor and
 * setCal both go through parseDate, which replaces the held calendar; the formatting methods only
 * read it.
 */
package com.norrivex.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BEPCalendar 
{
	private Calendar cal;
	/**
	 * Public and not final, so changing it moves both the minimum accepted length and the end
	 * index of the day field in parseDate.
	 */
	public static int DEFAULT_DATE_LENGTH = 9;
	public BEPCalendar()
	{
		System.out.println("Entering default constructor");
		cal = Calendar.getInstance();
	}
	public BEPCalendar(String dte) throws Exception
	{
		cal = null;
		System.out.println("Entering constructor with string: " + dte);
		setCal(dte);
	}
	public Calendar getCal()
	{
		return cal;
	}
	public void setCal(String dte) throws Exception
	{
		System.out.println("Entering setCal");
		cal = parseDate(dte);
	}
	private Calendar parseDate(String dte) throws Exception
	{
		if(dte.length() < DEFAULT_DATE_LENGTH)
		{
			throw new Exception("Invalid date string length");
		}
		int firstDashPos = dte.indexOf("-");
		if(firstDashPos == -1)
		{
			throw new Exception("Invalid date string format.  Expected '-' character in string");
		}
		int secondDashPos = dte.indexOf("-", firstDashPos + 1);
		if(secondDashPos == -1)
		{
			throw new Exception("Invalid date string format.  String should be in the format 'yyyy-mm-dd'.  Second '-' character missing");
		}
		int year = new Integer(dte.substring(0,firstDashPos));
		int month = new Integer(dte.substring(firstDashPos+1, secondDashPos));
		// calendar gets month 0-11
		month--;
		// The day is read up to index DEFAULT_DATE_LENGTH + 1, so a ten-character string with
		// dashes at 4 and 7 takes its day from indices 8 to 10.
		int day = new Integer(dte.substring(secondDashPos + 1, DEFAULT_DATE_LENGTH + 1));
		
		Calendar pdc = Calendar.getInstance();
		// set(year, month, day) keeps the hour, minute, second and millisecond from getInstance,
		// so the result carries the time of parsing, which toString shows.
		pdc.set(year, month, day);
		
		return pdc;
	}
		
	public String toString()
	{
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		
		return formatter.format( cal.getTime() );
	}
	public String getDisplayFormat()
	{
		SimpleDateFormat formatter = new SimpleDateFormat( FlowConstants.DATE_VARIABLE_DISPLAY_FORMAT );
		
		return formatter.format( cal.getTime() );
	}
	public String getDisplayFormat(String fmt)
	{
		SimpleDateFormat formatter = new SimpleDateFormat( fmt );
		
		return formatter.format( cal.getTime() );
	}
	
}
