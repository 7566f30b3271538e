/*
 * Maps formula function names to HSFunction instances and routes compile-time type checks and
 * run-time calls to them. The constructor builds each instance up front by reflection from a class
 * name and stores it under the lowercased function name. validate and evaluate look up that key
 * and pass the same position and param on to the function. Keys are lowercased both when stored
 * and when looked up, so formula names match regardless of case. Each name maps to one instance
 * that is reused for every call.
 */
package com.norrivex.variables;

import com.norrivex.utils.Log;
import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;

import java.util.HashMap;

public class FunctionManager {
  /**
   * Keys are lowercased names and values are HSFunction instances. Registering a name that differs
   * only in case from an existing one replaces the earlier entry.
   */
  private HashMap functionMap = null;
  private Log _log = null;

  /**
   * Construct a FunctionManager
   * Instantiates the classes for all supported Helpline functions and puts them into
   * a map.
   */
  public FunctionManager(Log log) throws Exception {
    // The log must be set before any addFunction call, because a failing registration writes to
    // it.
    _log = log;
    functionMap = new HashMap();

    // maths
    addFunction("percent", "com.norrivex.variables.MathsFunctions$Percent");
    // Nested classes are named with '$', the binary name that Class.forName expects, so
    // "MathsFunctions$Min" loads the static class Min inside MathsFunctions.
    addFunction("min", "com.norrivex.variables.MathsFunctions$Min");
    addFunction("max", "com.norrivex.variables.MathsFunctions$Max");
    addFunction("FormatNumber", "com.norrivex.variables.MathsFunctions$FormatNumber");
    addFunction("toint", "com.norrivex.variables.MathsFunctions$ToInt");
    addFunction("mean", "com.norrivex.variables.MathsFunctions$Mean");
    addFunction("median", "com.norrivex.variables.MathsFunctions$Median");
    addFunction("mode", "com.norrivex.variables.MathsFunctions$Mode");
    
    // strings
    addFunction("SplitAddress", "com.norrivex.variables.StringFunctions$SplitAddress");
    addFunction("StrIndex", "com.norrivex.variables.StringFunctions$StrIndex");
    addFunction("strConcat", "com.norrivex.variables.StringFunctions$StrConcat");
    addFunction("addrConcat", "com.norrivex.variables.StringFunctions$AddrConcat");
    addFunction("substring", "com.norrivex.variables.StringFunctions$SubString");
    addFunction("indexOf", "com.norrivex.variables.StringFunctions$IndexOf");
    addFunction("StringLen", "com.norrivex.variables.StringFunctions$StringLen");
    addFunction("properCase", "com.norrivex.variables.StringFunctions$ProperCase");
    addFunction("toLower", "com.norrivex.variables.StringFunctions$ToLower");
    addFunction("toUpper", "com.norrivex.variables.StringFunctions$ToUpper");
    addFunction("InStr", "com.norrivex.variables.StringFunctions$InStr");
    addFunction("CheckFormat", "com.norrivex.variables.StringFunctions$CheckFormat");
    addFunction("isEmpty", "com.norrivex.variables.StringFunctions$IsEmpty");
    addFunction("equals", "com.norrivex.variables.StringFunctions$Equals");
    addFunction("EmailValid", "com.norrivex.variables.StringFunctions$EmailValid");
    
    // logical
    addFunction("Choice", "com.norrivex.variables.LogicalFunctions$Choice");
    addFunction("ChoiceInt", "com.norrivex.variables.LogicalFunctions$ChoiceInt");
    addFunction("ChoiceFloat", "com.norrivex.variables.LogicalFunctions$ChoiceFloat");
    addFunction("Choose", "com.norrivex.variables.LogicalFunctions$Choose");
    addFunction("isSet", "com.norrivex.variables.LogicalFunctions$IsSet");

    // dates
    addFunction("formatDate", "com.norrivex.variables.DateFunctions$FormatDate");
    addFunction("dateBefore", "com.norrivex.variables.DateFunctions$DateBefore");
    addFunction("dateAfter", "com.norrivex.variables.DateFunctions$DateAfter");
    addFunction("datePlusYearMonthDay", "com.norrivex.variables.DateFunctions$DatePlusYearMonthDay");
    addFunction("dateMinusYearMonthDay", "com.norrivex.variables.DateFunctions$DateMinusYearMonthDay");
    addFunction("year", "com.norrivex.variables.DateFunctions$Year");
    addFunction("month", "com.norrivex.variables.DateFunctions$Month");
    addFunction("day", "com.norrivex.variables.DateFunctions$Day");
    addFunction("hour", "com.norrivex.variables.DateFunctions$Hour");
    addFunction("minute", "com.norrivex.variables.DateFunctions$Minute");
    addFunction("second", "com.norrivex.variables.DateFunctions$Second");
    addFunction("monthString", "com.norrivex.variables.DateFunctions$MonthString");
    addFunction("dayCardinal", "com.norrivex.variables.DateFunctions$DayCardinal");
    addFunction("datePlus", "com.norrivex.variables.DateFunctions$DatePlus");
    addFunction("dateMinus", "com.norrivex.variables.DateFunctions$DateMinus");
    addFunction("dateDiff", "com.norrivex.variables.DateFunctions$DateDiff");
    // The formula name need not match the class name: "maxDate" is served by DateMax.
    addFunction("maxDate", "com.norrivex.variables.DateFunctions$DateMax");
    
    // arrays
    addFunction("makeList", "com.norrivex.variables.ArrayFunctions$MakeList");
    addFunction("arrayContains", "com.norrivex.variables.ArrayFunctions$Contains");
    addFunction("arrayLength", "com.norrivex.variables.ArrayFunctions$Length");
    
  }

  public void addFunction(String name, String className) throws Exception {
    try {
      // A misspelt class name is only found here, at construction, and surfaces as a
      // ClassNotFoundException in the catch below.
      Class funcClass = Class.forName(className);
      // newInstance needs an accessible no-arg constructor. A class that does not implement
      // HSFunction fails this cast with a ClassCastException, which is also caught below.
      HSFunction fn = (HSFunction)funcClass.newInstance();
      // This lowercasing pairs with the one in validate and evaluate. For example, "FormatNumber"
      // is stored as "formatnumber" and is found from "FORMATNUMBER".
      functionMap.put(name.toLowerCase(), fn);
    } catch(Exception ex) {
      _log.write(Log.ERROR, "FunctionManager.addFunction(), could not create inst of class "+className);
      _log.printStackTrace(ex);
      // Rethrowing makes the constructor fail too, so one bad entry stops the manager from being
      // built.
      throw ex;
    }
  }

  public int validate(String name, int[] argTypes, int pos, Object param) throws CompileException {
    // An unknown name is rejected with code 6 before any function sees the argument types.
    HSFunction fn = (HSFunction)functionMap.get(name.toLowerCase());
    if (fn == null) {
      throw new CompileException(6, pos);
    }
    // The returned int is the result type that the chosen function reports.
    return fn.validate(argTypes, pos, param);
  }

  public Variant evaluate(String name, Variant[] args, int pos, Object param) throws RunTimeException {
    // This repeats the lookup from validate at run time. An unknown name here gives code 103
    // instead.
    HSFunction fn = (HSFunction)functionMap.get(name.toLowerCase());
    if (fn == null) {
      throw new RunTimeException(103, pos);
    }
    // args are passed on unchanged, and any type checks on them are left to the function.
    return fn.evaluate(args, pos, param);
  }
}
