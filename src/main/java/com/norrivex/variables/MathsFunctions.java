package com.norrivex.variables;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantNumber;
import com.hakansoft.Formula.VariantString;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Implementation of various Helpline Functions.
 * Each class below implements a Helpline function. The methods "validate()"
 * and "evaluate()" should really be static, but the interface explicitly prevents
 * this as the classes are instantiated into the function manager.
 */
public class MathsFunctions {
  
  /**
   * mean(num as number[])
   * arg[0] should be an array (i.e. a var)
   */
  static public class Mean implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      // Only the argument count is checked here. The array type is enforced in evaluate(), which
      // raises 101 for anything else.
      if (argTypes.length != 1)
        throw new CompileException(5, pos);

      return 8;
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 8)
        throw new RunTimeException(101, pos);

      double acc = 0;
      
      Variant array[] = args[0].array();
      for(int i=0; i < array.length; i++){
        // Elements are summed as doubles: [2, 4, 9] sums to 15 and gives 5, and [1, 2] gives 1.5.
        acc += array[i].doubleValue();
      }
      
      return new VariantNumber(acc / array.length);
    }
  }
  

  /**
   * median(num as number[])
   * arg[0] should be an array (i.e. a var)
   * This works if we assume the array is ordered
   */
  static public class Median implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      if (argTypes.length != 1)
        throw new CompileException(5, pos);

      return 8;
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 8)
        throw new RunTimeException(101, pos);
        
      Variant array[] = args[0].array();

      // The element at length/2 is taken without sorting. Five elements give index 2, the true
      // middle. Four elements give the average of the middle pair, so [1, 2, 3, 4] gives 2.5.
      if (array.length % 2 == 0)
        return new VariantNumber((array[array.length/2 - 1].doubleValue() + array[array.length/2].doubleValue()) / 2);
      return new VariantNumber(array[array.length/2].doubleValue());
    }
  }
  

  /**
   * mode(num as number[])
   * arg[0] should be an array (i.e. a var)
   */
  static public class Mode implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      if (argTypes.length != 1)
        throw new CompileException(5, pos);

      return 8;
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 8)
        throw new RunTimeException(101, pos);
        
	    new ArrayList();
      double currentVal = 0;
	    int currentOccurances = 0;
	    int currentMax = 0;
      int currentWinner = 0;
	      
      Variant array[] = args[0].array();
      for(int i=0; i<array.length; i++){
        currentVal = array[i].doubleValue();        
        currentOccurances = 0;
        // count how often this value occurs in the array
        for(int j=0; j<array.length; j++){
          // Every pair is compared, so the cost grows with the square of the length. Equality is
          // exact double comparison.
          if(array[j].doubleValue() == currentVal) currentOccurances++;
        }
        // Strict > keeps the first value to reach the highest count, so [3, 5, 3, 5] gives 3.
        if(currentOccurances > currentMax) {
          currentMax = currentOccurances;
          currentWinner = i;
        }
      }
      return new VariantNumber(array[currentWinner].doubleValue());
    }
  }
  
  /**
   * percent(num amount,percent pc): The first arg is a decimal value
   * and the second a whole number percentage.
   */
  static public class Percent implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      return validateNumberArgs(argTypes, pos, param);
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 1)
        throw new RunTimeException(101, pos);
        
      if (args[1].getType() != 1)
        throw new RunTimeException(101, pos);
        
      double val = args[0].doubleValue();
      double pc = args[1].doubleValue(); // percent
      // pc is divided by 100 before multiplying: percent(200, 15) = 200 * 0.15 = 30.
      return new VariantNumber(val * (pc / 100));
    }
  }

  /**
   * toInt(decimal)
   * Convert a decimal to an integer
   */
  static public class ToInt implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      if (argTypes.length != 1)
        throw new CompileException(5, pos);
      return 1;
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      // validate() accepts any single argument type, so the numeric check happens only here.
      if (args[0].getType() != 1)
        throw new RunTimeException(101, pos);
        
      double val = args[0].doubleValue();
      // The (int) cast truncates toward zero and saturates at the int range: 2.9 gives 2 and -2.7
      // gives -2.
      Integer newVal = new Integer((int)val);
      // The result keeps numeric code 1, matching validate(); only the fraction is removed.
      return new VariantNumber(newVal.intValue());

    }
  }

  /**
   * min(num,num)
   */
  static public class Min implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      return validateNumberArgs(argTypes, pos, param);
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 1)
        throw new RunTimeException(101, pos);
        
      if (args[1].getType() != 1)
        throw new RunTimeException(101, pos);
        
      double a0 = args[0].doubleValue();
      double a1 = args[1].doubleValue();
      // Math.min returns NaN if either argument is NaN.
      return new VariantNumber(Math.min(a0, a1));
    }
  }

  /**
   * max(num,num)
   */
  static public class Max implements HSFunction {

    // inherit
    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      return validateNumberArgs(argTypes, pos, param);
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 1)
        throw new RunTimeException(101, pos);
        
      if (args[1].getType() != 1)
        throw new RunTimeException(101, pos);
        
      double a0 = args[0].doubleValue();
      double a1 = args[1].doubleValue();
      // As with min, a NaN argument yields NaN.
      return new VariantNumber(Math.max(a0, a1));
    }
  }

  /**
   * formatNumber(num number,string format)
   */
  static public class FormatNumber implements HSFunction {

    public int validate(int[] argTypes, int pos, Object param) throws CompileException {
      if (argTypes.length != 2)
        throw new CompileException(5, pos);

      if (argTypes[0] != 1)
        throw new CompileException(9, pos);
        
      if (argTypes[1] != 2)
        throw new CompileException(9, pos);
        
      return 2;
    }

    public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
      if (args[0].getType() != 1)
        throw new RunTimeException(101, pos);
        
      if (args[1].getType() != 2)
        throw new RunTimeException(101, pos);
        
      double val = args[0].doubleValue();
      String pattern = args[1].stringValue();
      try {
        // The pattern and the default locale's symbols decide the output. 1234.5 with "#,##0.00"
        // gives "1,234.50" where the locale groups with commas and uses a dot for decimals. An
        // invalid pattern throws IllegalArgumentException, reported as 101.
        DecimalFormat df = new DecimalFormat(pattern);
        String buf = df.format(val);
        return new VariantString(buf);
      }
      catch(IllegalArgumentException argEx) {
        throw new RunTimeException(101, pos);
      }
    }
  }

	/** helper methods */

  static protected int validateNumberArgs(int[] argTypes, int pos, Object param) throws CompileException {
    // Shared by percent, min and max. Exactly two arguments are required (5 otherwise), both of
    // numeric code 1 (9 otherwise), and the result is numeric too.
    if (argTypes.length != 2)
      throw new CompileException(5, pos);
    if (argTypes[0] != 1)
      throw new CompileException(9, pos);
    if (argTypes[1] != 1)
      throw new CompileException(9, pos);
    return 1;
  }
  
}
