/*
 * Works out the calendar figures a month-grid date picker page needs: days in the month, the
 * weekday of the 1st, the blank cells before it and the total grid cells. It also supplies English
 * month and weekday names. Each derived value is recomputed from month and year through Calendar
 * on every getter call and cached into its field, so the set methods for those values only hold
 * until the next get. setMonth wraps the month and moves the year with it.
 */
package com.norrivex.jspbeans;

import java.io.Serializable;
import java.util.Calendar;

/** JSP Bean to populate the datefieldselector JSP page.
 *	This bean provides properties that can be used to provide values to populate the datefieldselector.jsp page
 */

public class DateSelectorBean implements Serializable
{
	/**
	 * Format codes for getDayName and getMonthName; any value other than SHORT_NAMES selects the
	 * long names.
	 */
	public static int SHORT_NAMES = 0;
	public static int LONG_NAMES 	= 1;

    /**
     * Name tables are indexed by Calendar month (0 = January) and by weekday offset (0 = Sunday),
     * and are filled by initArray from both constructors.
     */
    private String[] aryMonthsLong = new String[12];
	private String[] aryMonthsShort = new String[12];
	private String[] aryDaysLong = new String[7];
	private String[] aryDaysShort = new String[7];

	private int month = 0;
	/**
	 * -1 means unset, and getYear then fills in the current year; month starts at 0, so a
	 * no-argument bean shows January of the current year.
	 */
	private int year = -1;
	private int daysInMonth = 0;
	private int firstDayOfMonth = 0;
	private int firstDayOffset = 0;
	private int daysInGrid = 0;
	private String frm = null;
	private String txt = null;

	private static long MS_IN_DAY = (1000 * 60 * 60 * 24);


	public DateSelectorBean()
	{
		initArray();
	}

	/**
	 * mon is 0-based like Calendar.MONTH and is stored without wrapping; a null frm or txt makes
	 * the String copy in the setters throw NullPointerException.
	 */
	public DateSelectorBean( int mon, int yr, String frm, String txt)
	{
		initArray();
		this.month = mon;
		this.year = yr;
		this.setFrm(frm);
		this.setTxt(txt);
		// Each derived value is computed by its getter and then stored; every getter reads year
		// and month, so those are assigned first.
		this.setFirstDayOfMonth(this.getFirstDayOfMonth());
		this.setFirstDayOffset(this.getFirstDayOffset());
		this.setDaysInGrid(this.getDaysInGrid());

		this.setDaysInMonth(this.getDaysInMonth());
	}

	private void initArray()
	{
		this.aryMonthsLong[0] = "January";this.aryMonthsLong[1] = "February";this.aryMonthsLong[2] = "March";this.aryMonthsLong[3] = "April";this.aryMonthsLong[4] = "May";this.aryMonthsLong[5] = "June";this.aryMonthsLong[6] = "July";this.aryMonthsLong[7] = "August";this.aryMonthsLong[8] = "September";this.aryMonthsLong[9] = "October";this.aryMonthsLong[10] = "November";this.aryMonthsLong[11] = "December";
		this.aryMonthsShort[0] = "Jan";this.aryMonthsShort[1] = "Feb";this.aryMonthsShort[2] = "Mar";this.aryMonthsShort[3] = "Apr";this.aryMonthsShort[4] = "May";this.aryMonthsShort[5] = "Jun";this.aryMonthsShort[6] = "Jul";this.aryMonthsShort[7] = "Aug";this.aryMonthsShort[8] = "Sep";this.aryMonthsShort[9] = "Oct";this.aryMonthsShort[10] = "Nov";this.aryMonthsShort[11] = "Dec";

		this.aryDaysLong[0] = "Sunday";this.aryDaysLong[1] = "Monday";this.aryDaysLong[2] = "Tuesday";this.aryDaysLong[3] = "Wednesday";this.aryDaysLong[4] = "Thursday";this.aryDaysLong[5] = "Friday";this.aryDaysLong[6] = "Saturday";
		this.aryDaysShort[0] = "Sun";this.aryDaysShort[1] = "Mon";this.aryDaysShort[2] = "Tue";this.aryDaysShort[3] = "Wed";this.aryDaysShort[4] = "Thu";this.aryDaysShort[5] = "Fri";this.aryDaysShort[6] = "Sat";
	}

	public int getMonth()
	{
        if (this.month == -1)
        {
            Calendar cal = Calendar.getInstance();
            this.month = cal.get(Calendar.MONTH);
        }
        return this.month;
	}

	public int getYear()
	{
        if (this.year == -1)
        {
            Calendar cal = Calendar.getInstance();
            this.year = cal.get(Calendar.YEAR);
        }
        return this.year;
	}

	public int getDaysInMonth()
	{
        Calendar fdom = Calendar.getInstance();
        fdom.set(this.getYear(),this.getMonth(), 1);
        this.daysInMonth = fdom.getActualMaximum(Calendar.DAY_OF_MONTH);
        return this.daysInMonth;
	}

	public int getFirstDayOfMonth()
	{
        Calendar fdom = Calendar.getInstance();
        fdom.set(this.getYear(),this.getMonth(), 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        this.firstDayOfMonth = fdom.get(Calendar.DAY_OF_WEEK);
        return this.firstDayOfMonth;
	}

	public int getFirstDayOffset()
	{
		// Gives the blank cells before the 1st in a Sunday-first grid, 0..6; a month starting on
		// Wednesday (4) gives 3.
		this.firstDayOffset = getFirstDayOfMonth() - 1;
		return this.firstDayOffset;
	}

	public int getDaysInGrid()
	{
		// A 31-day month starting on Wednesday gives (31+3)/7 = 4, then (4+1)*7 = 35 cells; 28
		// days with offset 0 also gives (4+1)*7 = 35.
		this.daysInGrid = (((this.getDaysInMonth() + this.getFirstDayOffset()) / 7)+1) * 7;
		return this.daysInGrid;

	}

	public String getDayName(int day, int format)
	{
		if (format == DateSelectorBean.SHORT_NAMES)
		{
			// day indexes the table directly, so it must be 0..6 with 0 = Sunday; no wrapping is
			// applied.
			return this.aryDaysShort[day];
		}
		else
		{
			return this.aryDaysLong[day];
		}
	}

	public String getMonthName(int month, int format)
	{
		// Wraps out-of-range values without touching the year: 12 or more gives 0, and below 0
		// gives 11.
		int mon = this.checkMonthVal(month, false);
		if (format == DateSelectorBean.SHORT_NAMES)
		{
			return this.aryMonthsShort[mon];
		}
		else
		{
			return this.aryMonthsLong[mon];
		}
	}

	public String getFrm()
	{return this.frm;}

	public String getTxt()
	{return this.txt;}


//Setters
	public void setMonth(int val)
	{
		// setMonth(12) gives January of the next year and setMonth(-1) gives December of the
		// previous year; 14 also lands on 0, not 2.
		val =this.checkMonthVal(val, true);
		this.month = val;
		// Recomputed after month and possibly year change, so the cached fields match the new
		// month.
		this.setDaysInGrid(this.getDaysInGrid());
		this.setDaysInMonth(this.getDaysInMonth());
		this.setFirstDayOffset(this.getFirstDayOffset());
		this.setFirstDayOfMonth(this.getFirstDayOfMonth());
	}
	public void setYear(int val){this.year = val;}
	public void setDaysInMonth(int val) {this.daysInMonth = val;}
	public void setFirstDayOfMonth(int val) {this.firstDayOfMonth = val;}
	public void setFirstDayOffset(int val) {this.firstDayOffset = val;}
	public void setDaysInGrid(int val) {this.daysInGrid = val;}
	public void setFrm(String val) {this.frm = new String(val);}
	public void setTxt(String val) {this.txt = new String(val);}



	private int checkMonthVal(int val, boolean updYear)
	{
		int retVal = val;

		// Only one step of wrapping is done; the year is read through getYear, so an unset year
		// becomes the current one before it is changed.
		if (retVal >= 12)
		{
			retVal = 0;
			if (updYear)
			{
				System.out.println("Incrementing year");
				this.setYear(this.getYear() + 1);
			}
		}
		else if (retVal < 0)
		{
			retVal = 11;
			if (updYear)
			{
				this.setYear(this.getYear() -1);
			}
		}

		return retVal;
	}
}
