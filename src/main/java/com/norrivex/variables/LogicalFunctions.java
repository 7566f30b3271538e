package com.norrivex.variables;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantBoolean;
import com.hakansoft.Formula.VariantDate;
import com.hakansoft.Formula.VariantString;
import com.norrivex.utils.FlowConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implementation of various Helpline Functions.
 * Each class below implements a Helpline function. The methods "validate()"
 * and "evaluate()" should really be static, but the interface explicitly prevents
 * this as the classes are instantiated into the function manager.
 */
public class LogicalFunctions {
  
  /**
   * Choice(bool, var as variant, var as variant)
   */
  static public class Choice implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      // Exactly three arguments are required. Both branches must share one type code, which
      // becomes the result type, so the result type is known whichever branch is taken.
      if (argTypes.length != 3)
        throw new CompileException(5, pos);
      
			// first arg must be boolean
      if (argTypes[0] != 16)
        throw new CompileException(9, pos);
      
      // second and third arg types must be the same
      if (argTypes[1] != argTypes[2] )
	      throw new CompileException(9, pos);
      
      return argTypes[1];
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      // The compile-time checks are repeated here, failing with 101. Both branch values have
      // already been evaluated; only the selection happens here.
      if (args[0].getType() != 16)
        throw new RunTimeException(101, pos);
      
      // second and third arg types must be the same
      if (args[1].getType() != args[2].getType())
	      throw new RunTimeException(101, pos);
        
      if (args[0].booleanValue()) {
        return args[1];
      }
      else{
        return args[2];
      }
    }
  }

  /**
   * ChoiceInt(bool as integer,var as variant,var as variant)
   */
  static public class ChoiceInt implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      if (argTypes.length != 3)
        throw new CompileException(5, pos);
      
      // first arg must be boolean
      if (argTypes[0] != 16)
      	throw new CompileException(9, pos);
        
      // fails unless both the second and third arg are numeric
       if (argTypes[1] != 1 || argTypes[2] != 1 )
      	throw new CompileException(9, pos);
      
      return argTypes[1];
    }

    /**
     * The selection is the same as Choice, with both branches numeric.
     */
    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 16)
        throw new RunTimeException(101, pos);
      
      // fails unless both are numeric
      if (args[1].getType() != 1 || args[2].getType() != 1 )
      	throw new RunTimeException(101, pos);
   
      if (args[0].booleanValue()) {
        return args[1];
      }
      else{
        return args[2];
      }
    }
  }

  /**
   * ChoiceFloat(bool as integer,var as variant,var as variant)
   */
  static public class ChoiceFloat implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      if (argTypes.length != 3)
        throw new CompileException(5, pos);
      
			// first arg must be boolean
      if (argTypes[0] != 16)
        throw new CompileException(9, pos);
        
			// fails unless both the second and third arg are numeric
			if (argTypes[1] != 1 || argTypes[2] != 1 )
				throw new CompileException(9, pos);
      
      return argTypes[1];
    }

    /**
     * Checks and selection are identical to ChoiceInt.
     */
    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 16)
        throw new RunTimeException(101, pos);
      
      // fails unless both are numeric
      if (args[1].getType() != 1 || args[2].getType() != 1 )
      	throw new RunTimeException(101, pos);
   
      if (args[0].booleanValue()) {
        return args[1];
      }
      else{
        return args[2];
      }
    }
  }

  /**
   * Choose(integer as choice_element,$whatever as choice1,$mywhatever2...)
   * returns either same type on whatever to be chosen
   */
  static public class Choose implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
			
      // At least a selector and two choices are required. The selector must have the integer code,
      // and every choice must share the type of the first choice. A date choice is declared as
      // string code 2 because evaluate() converts dates to text.
      if (argTypes.length < 3)
        throw new CompileException(5, pos);
      
      // choice element should be an integer
      if (argTypes[0] != 1 )
        throw new CompileException(9, pos);
      
      // all args from the second onwards must be the same type
      for(int x = 2; x < argTypes.length; x++){
        if (argTypes[x] != argTypes[1]  )
          throw new CompileException(9, pos);
      }
      
			// dates are returned as strings
	    if ( argTypes[1] == 4 ) return 2; 
      return argTypes[1];
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 1)
        throw new RunTimeException(101, pos);
      
      // choice element should be an integer
      int index = args[0].intValue();
      
      // index is the raw array position, so 1 picks the first choice and args.length-1 the last.
      // Anything outside 1..args.length-1 raises 104.
      if(index < 1 || index >= args.length)
      	throw new RunTimeException(104, pos);
     
      // all args from the second onwards must be the same type
      for(int x = 2; x < args.length; x++){
        // The range check runs first, so a bad index reports 104 even when the types also differ.
        if (args[x].getType() != args[1].getType())
          throw new RunTimeException(101, pos);      
      }
      
      // return the chosen element, date types are converted to string
      if(args[index].getType() == 4){
      	// Only the chosen element is converted; other date choices are never formatted.
      	VariantDate varDate = args[index].dateValue();
        
        // build a calendar from the provided variant components
        Calendar cal = new GregorianCalendar();
        // months start at zero in Calendar field
        cal.set(varDate.year, varDate.month-1, varDate.day,
          		varDate.hour, varDate.minute, varDate.seconds);
        
        // set() replaces year to second only, so the fresh calendar keeps the current
        // milliseconds, which the day-level pattern does not show. Day and month come out
        // zero-padded to two digits.
        try{
	        // dates are always returned as dd/MM/yyyy
	        DateFormat df = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_FORMAT_STR);
	        String retStr = df.format(cal.getTime());
	        return new VariantString(retStr); 
	        }
          
        catch(IllegalArgumentException argEx){
           // A formatting failure is reported as error 101.
           throw new RunTimeException(101, pos);
        }  
      }
      
      return args[index];
     
    }
  }

  /**
   * isSet(whatever as..)
   * Use this to determine if any variable has been set or not
   */
  static public class IsSet implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      // Any single argument type is accepted, and the declared result is always code 16.
      if (argTypes.length != 1)
        throw new CompileException(5, pos);

      return 16;
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
    	// reaching evaluation means the arg exists, so the result is always true
	   	return new VariantBoolean(true);
    }
  }
  
}
