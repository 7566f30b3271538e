/*
 * Supplies the date functions of the Hakansoft formula language, one static class per function,
 * each implementing HSFunction in two steps. validate runs when a formula is compiled: it checks
 * the argument count and the declared type codes, and it returns the result type code. evaluate
 * runs later on the actual values. It repeats the type checks, copies the VariantDate fields into
 * a GregorianCalendar where arithmetic or comparison is needed, and returns a string, number or
 * boolean Variant. Functions that produce a date hand it back as text in
 * FlowConstants.DATE_VARIABLE_FORMAT_STR, the same pattern DateVariable uses for its value. The
 * classes share only the months table.
 */
package com.norrivex.variables;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantBoolean;
import com.hakansoft.Formula.VariantDate;
import com.hakansoft.Formula.VariantNumber;
import com.hakansoft.Formula.VariantString;
import com.norrivex.utils.FlowConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

// Formula type codes used below: 1 number, 2 string, 4 date.
// Compile error codes: 5 wrong argument count, 9 bad argument type.
// Runtime error codes: 101 bad argument, 104 argument out of range.
public class DateFunctions
{
	/**
	 * English month names indexed by month minus one, so month 1 maps to index 0, "January"; only
	 * MonthString reads this table.
	 */
	private final static String[] months =
	{
		"January",
		"February",
		"March",
		"April",
		"May",
		"June",
		"July",
		"August",
		"September",
		"October",
		"November",
		"December"
	};

	/**
	 * Formats a date with a SimpleDateFormat pattern that the formula passes as its second
	 * argument.
	 */
	public static class FormatDate implements HSFunction
	{
		public FormatDate() { }

		/**
		 * Takes exactly a date (4) then a string (2) and yields a string (2); any other count
		 * raises error 5 and any other type raises error 9.
		 */
		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 2)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		/**
		 * validate saw only the declared types, so the same checks are repeated here against the
		 * values actually passed, and a mismatch becomes runtime error 101.
		 */
		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 2)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			// The calendar starts at the current instant, and set overwrites year through second.
			// Calendar months are zero-based, so VariantDate month 3 becomes Calendar month 2,
			// March. The calendar is lenient by default, so out-of-range fields roll over: day 32
			// of month 1 becomes 1 February.
			Calendar cal = new GregorianCalendar();
			cal.set(varDate.year, varDate.month - 1, varDate.day,
				varDate.hour, varDate.minute, varDate.seconds);
			String pattern = args[1].stringValue();
			try
			{
				// SimpleDateFormat rejects a malformed pattern with IllegalArgumentException,
				// which the catch below maps to runtime error 101 at the call position; formatting
				// uses the default locale and time zone.
				DateFormat df = new SimpleDateFormat(pattern);
				String fmt = df.format(cal.getTime());
				return(new VariantString(fmt));
			}
			catch (IllegalArgumentException argEx)
			{
				throw new RunTimeException(101, pos);
			}
		}
	} // end of FormatDate static class

	/**
	 * Returns the current local date and time as a VariantDate.
	 */
	public static class GetDate implements HSFunction
	{
		public GetDate() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 0)
				throw new CompileException(5, pos);
			return(4);
		} // end of validate() method

		/**
		 * Every field is read from the same calendar object, so all of them describe the same
		 * instant.
		 */
		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			VariantDate varDate = new VariantDate();
			GregorianCalendar greg = new GregorianCalendar();
			varDate.year = greg.get(GregorianCalendar.YEAR);
			// Calendar.MONTH is zero-based; adding one gives the 1-based month that the other
			// functions expect, and they subtract one again before calling Calendar.set.
			varDate.month = greg.get(GregorianCalendar.MONTH) + 1;
			varDate.day = greg.get(GregorianCalendar.DAY_OF_MONTH);
			varDate.hour = greg.get(GregorianCalendar.HOUR_OF_DAY);
			varDate.minute = greg.get(GregorianCalendar.MINUTE);
			return(varDate);
		}
	} // end of GetDate static class

	/**
	 * Returns the year of a date as text, e.g. "2024", which is why validate reports the string
	 * type code 2.
	 */
	public static class Year implements HSFunction
	{
		public Year() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			return(new VariantString("" + varDate.year));
		}
	} // end of Year static class

	/**
	 * Returns the 1-based month number as text without padding, e.g. "3" for March.
	 */
	public static class Month implements HSFunction
	{
		public Month() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			return(new VariantString("" + varDate.month));
		}
	} // end of Month static class

	/**
	 * Returns the day of the month as text without padding, "7" rather than "07".
	 */
	public static class Day implements HSFunction
	{
		public Day() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			return(new VariantString("" + varDate.day));
		}
	} // end of Day static class

	/**
	 * Returns the stored hour field as text; DateVariable fills it from HOUR_OF_DAY, so its values
	 * run from 0 to 23.
	 */
	public static class Hour implements HSFunction
	{
		public Hour() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			return(new VariantString("" + varDate.hour));
		}
	} // end of Hour static class

	/**
	 * Returns the minute field as text without padding.
	 */
	public static class Minute implements HSFunction
	{
		public Minute() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			return(new VariantString("" + varDate.minute));
		}
	} // end of Minute static class

	/**
	 * Returns the seconds field as text; DateVariable fills it from Calendar.SECOND.
	 */
	public static class Second implements HSFunction
	{
		public Second() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			return(new VariantString("" + varDate.seconds));
		}
	} // end of Second static class

	/**
	 * Returns the English month name of a date.
	 */
	public static class MonthString implements HSFunction
	{
		public MonthString() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			int month = varDate.month; //integer value from 1-12
			// The range check guards the array index: month 0 or 13 would fall outside months, so
			// it raises error 104 instead. Month 12 reads index 11, "December".
			if(month < 1 || month > 12)
				throw new RunTimeException(104, pos);
			return(new VariantString(months[month-1]));
		}
	} // end of MonthString static class

	/**
	 * Returns the day of the month with an English ordinal suffix.
	 */
	public static class DayCardinal implements HSFunction
	{
		public DayCardinal() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 1)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			int day = varDate.day;
			String card = null;
			// Only days 1, 2, 3, 21, 22, 23 and 31 take st, nd or rd; every other day, including
			// 11, 12 and 13, takes th.
			switch(day)
			{
				case 1:
					card = "1st";
					break;
				case 2:
					card = "2nd";
					break;
				case 3:
					card = "3rd";
					break;
				case 21:
					card = "21st";
					break;
				case 22:
					card = "22nd";
					break;
				case 23:
					card = "23rd";
					break;
				case 31:
					card = "31st";
					break;
				default:
					// The day is not range-checked, so the default branch also covers values
					// outside 1 to 31; for example, 0 gives "0th".
					card = "" + day + "th";
					break;
			} // end of switch
			return(new VariantString(card));
		}
	} // end of DayCardinal static class

	/**
	 * Adds a number of days to a date and returns the result as text in the date variable format.
	 */
	public static class DatePlus implements HSFunction
	{
		public DatePlus() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 1)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 1)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			// A negative count moves backward, so DatePlus with -3 gives the same result as
			// DateMinus with 3.
			int num = args[1].intValue();
			Calendar cal = new GregorianCalendar();
			cal.set(varDate.year, varDate.month - 1, varDate.day,
				varDate.hour, varDate.minute, varDate.seconds);
			// add carries into the month and the year as needed: 30 January 2024 plus 2 days gives
			// 1 February 2024, and 31 December plus 1 gives 1 January of the next year.
			cal.add(Calendar.DATE, num);
			try
			{
				// FlowConstants.DATE_VARIABLE_FORMAT_STR is the first pattern
				// DateVariable.parseDate tries, so the text can be assigned back to a date
				// variable.
				DateFormat df = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
				String fmt = df.format(cal.getTime());
				return(new VariantString(fmt));
			}
			catch (IllegalArgumentException argEx)
			{
				throw new RunTimeException(101, pos);
			}
		}
	} // end of DatePlus static class

	/**
	 * Shifts a date forward by years, months and days, given as three number arguments after the
	 * date.
	 */
	public static class DatePlusYearMonthDay implements HSFunction
	{
		public DatePlusYearMonthDay() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 4)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 1)
				throw new CompileException(9, pos);
			if (argTypes[2] != 1)
				throw new CompileException(9, pos);
			if (argTypes[3] != 1)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 1)
				throw new RunTimeException(101, pos);
			if (args[2].getType() != 1)
				throw new RunTimeException(101, pos);
			if (args[3].getType() != 1)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			int numYears = args[1].intValue();
			int numMonths = args[2].intValue();
			int numDays = args[3].intValue();
			Calendar cal = new GregorianCalendar();
			cal.set(varDate.year, varDate.month - 1, varDate.day,
				varDate.hour, varDate.minute, varDate.seconds);
			// The order years, months, days matters because add clamps the day to the length of
			// the target month. With 30 January 2023 plus 1 month and 1 day, this order gives 28
			// February and then 1 March; adding the day first would give 31 January and then 28
			// February. Likewise, 29 February 2024 plus 1 year gives 28 February 2025.
			cal.add(Calendar.YEAR, numYears);
			cal.add(Calendar.MONTH, numMonths);
			cal.add(Calendar.DATE, numDays);
			try
			{
				DateFormat df = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
				String fmt = df.format(cal.getTime());
				return(new VariantString(fmt));
			}
			catch (IllegalArgumentException argEx)
			{
				throw new RunTimeException(101, pos);
			}
		}
	} // end of DatePlusYearMonthDay static class

	/**
	 * Works like DatePlusYearMonthDay with each count negated, so the shifts run backward in the
	 * same year, month, day order.
	 */
	public static class DateMinusYearMonthDay implements HSFunction
	{
		public DateMinusYearMonthDay() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 4)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 1)
				throw new CompileException(9, pos);
			if (argTypes[2] != 1)
				throw new CompileException(9, pos);
			if (argTypes[3] != 1)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 1)
				throw new RunTimeException(101, pos);
			if (args[2].getType() != 1)
				throw new RunTimeException(101, pos);
			if (args[3].getType() != 1)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			// Negating the counts lets the same add calls subtract; for example, 31 March 2024
			// minus 0 years, 1 month and 0 days gives 29 February 2024, clamped to the shorter
			// month.
			int numYears = -args[1].intValue();
			int numMonths = -args[2].intValue();
			int numDays = -args[3].intValue();
			Calendar cal = new GregorianCalendar();
			cal.set(varDate.year, varDate.month - 1, varDate.day,
				varDate.hour, varDate.minute, varDate.seconds);
			cal.add(Calendar.YEAR, numYears);
			cal.add(Calendar.MONTH, numMonths);
			cal.add(Calendar.DATE, numDays);
			try
			{
				DateFormat df = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
				String fmt = df.format(cal.getTime());
				return(new VariantString(fmt));
			}
			catch (IllegalArgumentException argEx)
			{
				throw new RunTimeException(101, pos);
			}
		}
	} // end of DateMinusYearMonthDay static class

	/**
	 * Subtracts days from a date by adding their negation, and returns the result as text in the
	 * date variable format.
	 */
	public static class DateMinus implements HSFunction
	{
		public DateMinus() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 1)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 1)
				throw new RunTimeException(101, pos);
			VariantDate varDate = args[0].dateValue();
			// For example, 1 March 2024 minus 1 day gives 29 February 2024, because 2024 is a leap
			// year.
			int num = -args[1].intValue();
			Calendar cal = new GregorianCalendar();
			cal.set(varDate.year, varDate.month - 1, varDate.day,
				varDate.hour, varDate.minute, varDate.seconds);
			cal.add(Calendar.DATE, num);
			try
			{
				DateFormat df = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
				String fmt = df.format(cal.getTime());
				return(new VariantString(fmt));
			}
			catch (IllegalArgumentException argEx)
			{
				throw new RunTimeException(101, pos);
			}
		}
	} // end of DateMinus static class

	// DateDiff returns number of days between two dates
	public static class DateDiff implements HSFunction
	{
		public DateDiff() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 4)
				throw new CompileException(9, pos);
			// Unlike the other functions here, the result is a number (type 1).
			return(1);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 4)
				throw new RunTimeException(101, pos);

			VariantDate varDate1 = args[0].dateValue();
			// The time of day is set but never used below; only the year and the day within the
			// year take part in the count.
			Calendar cal1 = new GregorianCalendar();
			cal1.set(varDate1.year, varDate1.month - 1, varDate1.day,
				varDate1.hour, varDate1.minute, varDate1.seconds);

			VariantDate varDate2 = args[1].dateValue();
			Calendar cal2 = new GregorianCalendar();
			cal2.set(varDate2.year, varDate2.month - 1, varDate2.day,
				varDate2.hour, varDate2.minute, varDate2.seconds);

			int diff = 0;

			// The count always runs from the earlier date to the later one, and the branch then
			// fixes the sign: positive when the first argument is later, zero or negative
			// otherwise.
			if (cal1.after(cal2))
			{
				Calendar calTemp = new GregorianCalendar();
				// Each whole year from the earlier year up to, but not including, the later year
				// adds its length. calTemp is the current date with only its year replaced, and
				// getActualMaximum(DAY_OF_YEAR) returns 366 for a leap year and 365 otherwise.
				for (int i = cal2.get(Calendar.YEAR); i < cal1.get(Calendar.YEAR); i++)
				{
					calTemp.set(Calendar.YEAR, i);
					int ndays = calTemp.getActualMaximum(Calendar.DAY_OF_YEAR);
					diff = diff + ndays;
				}
				// The day-of-year difference corrects for where each date falls inside its year
				// and may be negative. Trace: with the first date 1 March 2024 and the second 31
				// December 2023, the loop adds 365 for 2023 and ddiff is 61 - 365 = -304, so the
				// result is 61.
				int ddiff = cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR);
				diff = diff + ddiff;
			}
			else
			{
				Calendar calTemp = new GregorianCalendar();
				for (int i = cal1.get(Calendar.YEAR); i < cal2.get(Calendar.YEAR); i++)
				{
					calTemp.set(Calendar.YEAR, i);
					int ndays = calTemp.getActualMaximum(Calendar.DAY_OF_YEAR);
					diff = diff + ndays;
				}
				int ddiff = cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
				diff = diff + ddiff;
				// The negation marks the first date as the earlier one; equal dates give 0,
				// because the loop does not run and ddiff is 0.
				diff = -diff;
			}

			return(new VariantNumber(diff));
		}
	} // end of DateDiff staic class

	// DateMax returns the later of the two dates passed in as parameters
	public static class DateMax implements HSFunction
	{
		public DateMax() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 4)
				throw new RunTimeException(101, pos);

			VariantDate varDate1 = args[0].dateValue();
			Calendar cal1 = new GregorianCalendar();
			cal1.set(varDate1.year, varDate1.month - 1, varDate1.day,
				varDate1.hour, varDate1.minute, varDate1.seconds);

			VariantDate varDate2 = args[1].dateValue();
			Calendar cal2 = new GregorianCalendar();
			cal2.set(varDate2.year, varDate2.month - 1, varDate2.day,
				varDate2.hour, varDate2.minute, varDate2.seconds);

			Calendar maxCal = null;
			// after is strict, so when both dates are equal the second argument's calendar is the
			// one chosen.
			if (cal1.after(cal2))
			{
				maxCal = cal1;
			}
			else
			{
				maxCal = cal2;
			}

			try
			{
				// The later date comes back as text in the date variable format, not as a date
				// Variant.
				DateFormat df = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
				String fmt = df.format(maxCal.getTime());
				return(new VariantString(fmt));
			}
			catch (IllegalArgumentException argEx)
			{
				throw new RunTimeException(101, pos);
			}
		}
	} // end of DateMax static class

	// DateAfter returns a boolean true if the first parameter
	// occurs after chronologically the second parameter
	public static class DateAfter implements HSFunction
	{
		public DateAfter() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 4)
				throw new RunTimeException(101, pos);

			VariantDate varDate1 = args[0].dateValue();
			Calendar cal1 = new GregorianCalendar();
			cal1.set(varDate1.year, varDate1.month - 1, varDate1.day,
				varDate1.hour, varDate1.minute, varDate1.seconds);

			VariantDate varDate2 = args[1].dateValue();
			Calendar cal2 = new GregorianCalendar();
			cal2.set(varDate2.year, varDate2.month - 1, varDate2.day,
				varDate2.hour, varDate2.minute, varDate2.seconds);

			// after is strict, so equal dates give false.
			if (cal1.after(cal2))
			{
				return(new VariantBoolean(true));
			}
			else
			{
				return(new VariantBoolean(false));
			}
		}
	} // end of DateAfter static class

	// DateBefore returns a boolean true if the first parameter
	// occurs before chronologically the second parameter
	public static class DateBefore implements HSFunction
	{
		public DateBefore() { }

		public int validate(int[] argTypes, int pos, Object param)
			throws CompileException
		{
			if (argTypes.length != 2)
				throw new CompileException(5, pos);
			if (argTypes[0] != 4)
				throw new CompileException(9, pos);
			if (argTypes[1] != 4)
				throw new CompileException(9, pos);
			return(2);
		} // end of validate() method

		public Variant evaluate(Variant[] args, int pos, Object param)
			throws RunTimeException
		{
			if (args[0].getType() != 4)
				throw new RunTimeException(101, pos);
			if (args[1].getType() != 4)
				throw new RunTimeException(101, pos);

			VariantDate varDate1 = args[0].dateValue();
			Calendar cal1 = new GregorianCalendar();
			cal1.set(varDate1.year, varDate1.month - 1, varDate1.day,
				varDate1.hour, varDate1.minute, varDate1.seconds);

			VariantDate varDate2 = args[1].dateValue();
			Calendar cal2 = new GregorianCalendar();
			cal2.set(varDate2.year, varDate2.month - 1, varDate2.day,
				varDate2.hour, varDate2.minute, varDate2.seconds);

			// before is strict, so equal dates give false, as they do in DateAfter.
			if (cal1.before(cal2))
			{
				return(new VariantBoolean(true));
			}
			else
			{
				return(new VariantBoolean(false));
			}
		}
	} // end of DateBefore static class

}
