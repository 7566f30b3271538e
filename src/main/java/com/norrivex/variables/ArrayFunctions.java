package com.norrivex.variables;

import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantBoolean;
import com.hakansoft.Formula.VariantNumber;
import com.hakansoft.Formula.VariantString;

/**
 * Provides additional Hakansoft functions for dealing with
 * VariantArray. These are internal to FlowBuilder so should be transparent
 * to user. It's a handy way to generate these functions taking advantage
 * of Hakansoft parsing lib available.
 */
public class ArrayFunctions {
    /**
     * Class which is called when in code
     * you request makeList of array with a delineator.
     * For instance in a FlowBuilder flow xml file:
     * <PRE>someScalar = makeList (someArray, " and ");</PRE>
     */
    public static class MakeList implements HSFunction {
        /**
          * Make sure that there are two args: an array
          * and a string.
          */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException {
            // Check if two parameters
            if (argTypes.length != 2) throw new CompileException(5, pos);

            // 8 = array type
            if (argTypes[0] != 8) {
                throw new CompileException(9, pos);
            }

            // 2 = string type
            if (argTypes[1] != 2) {
                throw new CompileException(9, pos);
            }

            // validate returns the type code of the result; here 2, the same code checked for the
            // separator.
            return 2; // returns a string scalar
        }

        /**
         * Deal with request for makeList function at run time.
         * <CODE>args[0]</CODE> must be a VariantArray, <CODE>args[1]</CODE>
         * must be a VariantString delineator appended after each element in the output string.
          */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
            // Check if parameters are proper type.
            // Should have been checked at compile time, array and separator (string)
            if (args[0].getType() != 8) {
                // The run-time checks repeat the compile-time ones on the actual values.
                throw new RunTimeException(101, pos);
            }

            if (args[1].getType() != 2) {
                throw new RunTimeException(101, pos);
            }

            // The separator follows every element, including the last. For example, ["a","b"] with
            // ", " gives "a, b, ", and an empty array gives "".
            Variant[] arr = args[0].array();
            String sep = args[1].stringValue();
            StringBuffer buff = new StringBuffer();
            for (int i=0; i<arr.length; i++) {
                // Nested arrays are appended through their own stringValue, not joined element by
                // element.
                buff.append(arr[i].stringValue());
                buff.append(sep);
            }
            return new VariantString(buff.toString());
        }
    }

    /**
     * Determine whether the array contains a particular value or not.
     * Compares using a string comparison.
     */
    public static class Contains implements HSFunction {
        /**
          * Make sure that there are two args: an array
          * and a string. Returns boolean
          */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException {
            if (argTypes.length != 2) throw new CompileException(5, pos);
            if (argTypes[0] != 8) throw new CompileException(9, pos);
            if (argTypes[1] != 2) throw new CompileException(9, pos);

            // 16 is the boolean type code, the same value BooleanVariable reports.
            return 16; // returns a boolean scalar
        }

        /**
         * Deal with request for contains function at run time.
         * <CODE>args[0]</CODE> must be a VariantArray, <CODE>args[1]</CODE>
         * must be a VariantString to compare with the array.
          */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
            // Check if parameters are proper type.
            // Should have been checked at compile time, array and value (string)
            if (args[0].getType() != 8) throw new RunTimeException(101, pos);
            if (args[1].getType() != 2) throw new RunTimeException(101, pos);

            Variant[] arr = args[0].array();
            // The match is exact and case-sensitive on stringValue. A number element matches only
            // if its text form is identical to the argument.
            String val = args[1].stringValue();
            for (int i=0; i<arr.length; i++) {
                String arrVal = arr[i].stringValue();
                // The search stops at the first match; an empty array gives false.
                if (val.equals(arrVal)) {
                    return new VariantBoolean(true);
                }
            }
            return new VariantBoolean(false);
        }
    }

    /**
     * Get the number of entries in an array.
     */
    public static class Length implements HSFunction {
        /**
          * Make sure that there is one arg: an array
          * Returns a number
          */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException {
            if (argTypes.length != 1) throw new CompileException(5, pos);
            if (argTypes[0] != 8) throw new CompileException(9, pos);

            // 1 is the number type code.
            return 1; // returns a number scalar
        }

        /**
         * Deal with request for length function at run time.
         * <CODE>args[0]</CODE> must be a VariantArray.
          */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException {
            if (args[0].getType() != 8) {
                throw new RunTimeException(101, pos);
            }

            Variant[] arr = args[0].array();
            // Only top-level elements are counted; a nested array counts as one.
            return new VariantNumber(arr.length);
        }
    }
}
