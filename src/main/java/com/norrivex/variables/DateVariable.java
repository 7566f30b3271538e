/*
 * Holds a date-typed flow variable as a java.util.Date, which is null when unset. setValue turns
 * text into a date by trying four patterns in order, and keeps it only if it lies between
 * FlowConstants.CORE_MIN_DATE and CORE_MAX_DATE. getValue and getDBFormatDateTime format the
 * stored date back to text. getHakansoftValue hands it to the formula engine as a VariantDate with
 * a 1-based month, the form DateFunctions reads.
 */
package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateVariable extends Variable
{
	private Date var = null;
	/**
	 * parseDate tries these patterns in this order, and the first that parses wins, so an earlier
	 * pattern takes precedence over a later one.
	 */
	private String validFormats[] =
	{
		FlowConstants.DATE_VARIABLE_FORMAT_STR,
		FlowConstants.DATE_VARIABLE_FORMAT_STR_ALT,
		FlowConstants.DATE_VARIABLE_FORMAT_STR_ALT1,
		FlowConstants.DATE_VARIABLE_FORMAT_STR_ALT2
	};

	public DateVariable(VariableContext context, String name,
		Configuration config, Log log)
	{
		super(context, name, config, log);
	}

	public DateVariable(VariableContext context, String name, int length,
		Configuration config, Log log)
	{
		super(context, name, length, config, log);
	}

	public String getValue()
	{
		if (var == null)
			return("");
		SimpleDateFormat formatter =
			new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
		return(formatter.format(var));
	}

	public void setValue(String newVal, boolean reEval)
		throws Exception
	{
		// Null, the empty string and the all-zero timestamp text each clear the value, and
		// dependents are still re-evaluated when reEval is set.
		if (newVal == null || newVal.equals("") ||
				newVal.equals("00:00:00.000 00/00/0000"))
		{
			var = null;
			if (reEval)
				reEvaluateDependencies(this);
			return;
		}
		Date ok = parseDate(newVal);
		if (ok == null)
			throw new ParseException("Invalid date, try 'dd/mm/yyyy' format", 1);
		// Parsing must succeed before the range check; each failure throws its own ParseException
		// before var is assigned, so the old value stays in place.
		ok = validDate(ok);
		if (ok == null)
			throw new ParseException("Date is outside accepted range", 1);
		var = ok;
		if (reEval)
			reEvaluateDependencies(this);
	}

	public boolean evaluate()
	{
		return(var != null);
	}

	public int getHakansoftType()
	{
		return(4);
	}

	public Variant getHakansoftValue()
	{
		// An unset variable yields a default VariantDate rather than null.
		if (var == null)
			return(new VariantDate());
		VariantDate vd = new VariantDate();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(var);
		vd.year = cal.get(GregorianCalendar.YEAR);
		vd.month = cal.get(GregorianCalendar.MONTH) + 1;
		vd.day = cal.get(GregorianCalendar.DAY_OF_MONTH);
		vd.hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
		vd.minute = cal.get(GregorianCalendar.MINUTE);
		vd.seconds = cal.get(GregorianCalendar.SECOND);
		vd.milliseconds = cal.get(GregorianCalendar.MILLISECOND);
		return(vd);
	}

	public boolean performTypeCheck(String userInput)
	{
		for (int i = 0; i < userInput.length(); i++)
		{
			if ((userInput.charAt(i) < '0' || userInput.charAt(i) > '9') &&
					userInput.charAt(i) != '/')
				return(false);
		}
		int lastSlash = userInput.lastIndexOf("/");
		if (lastSlash == -1)
			return(false);
		// At least four characters must follow the last slash: "1/2/2024" gives 8 - 3 = 5 and
		// passes, while "1/2/24" gives 6 - 3 = 3 and fails.
		if (userInput.length() - lastSlash < 5)
			return(false);
		Date dte = parseDate(userInput);
		if (dte == null)
			return(false);
		dte = validDate(dte);
		if (dte == null)
			return(false);
		return(true);
	}

	public String getTypeValidationMessage()
	{
		return("a valid date, use the format dd/mm/yyyy");
	}

	public String getDBFormatDateTime()
	{
		if (var == null)
			return(null);
		SimpleDateFormat sdf = new SimpleDateFormat(FlowConstants.SQL_SERVER_DATETIME_FORMAT);
		return(sdf.format(var));
	}

	private Date parseDate(String input)
	{
		for (int i = 0; i < validFormats.length; i++)
		{
			try
			{
				DateFormat df = new SimpleDateFormat(validFormats[i]);
				// The method returns on the first pattern that parses; a ParseException moves on
				// to the next pattern, and null means none of them matched.
				return(df.parse(input));
			}
			catch (ParseException pe) { } // try the next format
		}
		return(null);
	}

	private Date validDate(Date dte)
	{
		boolean valid = true;
		// Both bounds are inclusive, so a date equal to either limit is returned unchanged.
		if (dte.compareTo(FlowConstants.CORE_MAX_DATE) > 0)
			valid = false;
		if (valid && dte.compareTo(FlowConstants.CORE_MIN_DATE) < 0)
			valid = false;
		if (!valid)
			return(null);
		return(dte);		
	}
}
