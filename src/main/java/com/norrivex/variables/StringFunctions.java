package com.norrivex.variables;

import com.norrivex.datastructures.EmailValidatorOutput;
import com.norrivex.processflow.ProcessFlowHelper;
import com.norrivex.utils.BasicEmailValidator;
import com.norrivex.utils.FlowUtils;
import com.hakansoft.Formula.CompileException;
import com.hakansoft.Formula.RunTimeException;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantBoolean;
import com.hakansoft.Formula.VariantNumber;
import com.hakansoft.Formula.VariantString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class contains all the FlowBuilder String functions that are
 * available for re-use in the system.
 *
 */

public class StringFunctions
{
    //Constants for string formatting functions
    private static final short LIT_FMT = 0; //Literal string value
    private static final short DIG_FMT = 1; //Numeric digit 0..9
    private static final short UC_FMT = 2; //Alphabetical upper case A..Z
    private static final short LC_FMT = 3; //Alphabetical lower case a..z



    /**
     * Splits up the specified Address String into it's constituent Address Line elements.
     * <p>
     * The call to the function must have seven arguments.  The first argument
     * is the Address which is to be split up into it's constituent parts.  The second
     * argument is the delimeter which specifies the location where the address is to
     * be split.  The third through to the seventh arguments are the variable names
     * where each Address Line is to be copied.
     */
    public static class SplitAddress implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_BOOL type
         * @throws CompileException
         */       
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Takes the address, the delimiter characters and five target variable names, all as
            // strings, and yields a boolean. Variable names are resolved only at run time, so a
            // wrong name fails evaluation, not compilation.
            if(!(argTypes.length == 7))
            {
                throw new CompileException(5, pos);
            }
            //Must be string variables
            for(int i=0; i < argTypes.length; i++)
            {
                if(!(argTypes[i] == 2))
                {
                    throw new CompileException(9, pos);
                }
            }
            return 16;
        }


        /**
         * Performs the actual split of the address into the variables that were
         * passed to the function.
         * 
         * @param args
         * @param pos
         * @param param
         * @return
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            for(int i=0; i < args.length; i++)
            {
                if(!(args[i].getType() == 2))
                {
                    throw new RunTimeException(101, pos);
                }
            }

            // param must be the HashMap of variable contexts. Any other type fails with
            // ClassCastException before the try below, so it is not turned into RunTimeException
            // 102.
            HashMap varCtxs = (HashMap)param;

            //Call local function to split the addresses
            //ArrayList must be between 1 - 5 items long
            //selection of items is to see whether or not the last item is a blank value
            //delimiter that is being passed is the address delimiter
            ArrayList al = this.parseAddress(args[0].stringValue(), args[1].stringValue(), pos);

            // A null list means the address held no tokens. The target variables are then left
            // untouched, not cleared, and the call still returns true.
            if(al != null)
            {
                Variable[] theVars = new Variable[5];

                // Any failure while resolving, clearing or filling, including more than five
                // items, is rethrown as RunTimeException 102. Variables cleared or filled before
                // the failure keep their new values.
                try
                {
                    //Iterate through the arguments and get the variable objects
                    //from the calling variable argument
                    for(int i=2; i< args.length; i++)
                    {
                        // Arguments 2 to 6 map to theVars 0 to 4. Each one is cleared before any
                        // item is written, so slots the address does not reach end up empty
                        // instead of keeping an earlier value.
                        VariableReference varRef = new VariableReference(args[i].stringValue());
                        theVars[i - 2] = ProcessFlowHelper.findVariable(varCtxs, varRef);
                        theVars[i -2].setValue("");
                    }

                    Iterator it = al.iterator();
                    int i = 0;

                    while(it.hasNext())
                    {
                        String next = (String)it.next();
                        //if the array size is 4 and if i is pointing to 2 then increment i
                        //this is to jump the 2nd address which should be empty
                        if(al.size() == 4 && i == 2)
                        {
                            // With four items a, b, c, d the variables receive a, b, "", c, d. The
                            // third line stays cleared and the last two items keep the final two
                            // slots.
                            i++;
                        }

                        // An item past the fifth indexes beyond theVars and ends in the catch
                        // below.
                        theVars[i].setValue(next);

                        i++;
                    }
                }
                catch(Exception e)
                {
                    throw new RunTimeException(102, pos);
                }
            }

            return new VariantBoolean(true);
        }

        /**
         * Parses the specified address and splits it into the corresponding elements
         * 
         * @param address
         * @param delim
         * @param pos
         * @return
         * @throws RunTimeException
         */
        private ArrayList parseAddress(String address, String delim, int pos) throws RunTimeException
        {
            ArrayList al = new ArrayList();

            // StringTokenizer treats each character of delim as a separator and skips empty
            // tokens. So "a,,b" gives two tokens, and an address made only of delimiters gives
            // none.
            StringTokenizer st = new StringTokenizer(address, delim);

            // More than five tokens fails at once with RunTimeException 104. Five tokens can still
            // grow to six items when the last one splits into a line and a postcode.
            if(st.countTokens() > 5)
            {
                throw new RunTimeException(104, pos);
            }

            while(st.hasMoreTokens())
            {
                String nt = st.nextToken();

                //if the last token in the selection then this would be the town.
                //parse for the last and first addresses
                if(st.countTokens() == 0)
                {
                    // countTokens() is zero only after the final token has been taken. That token
                    // is split on spaces so a trailing postcode can be separated from the town.
                    StringTokenizer lst = new StringTokenizer(nt, " ");

                    ArrayList lal = new ArrayList();

                    //Create the token list in the ArrayList
                    while(lst.hasMoreTokens())
                    {
                        String n = lst.nextToken();
                        System.out.println("Adding :- " + n + " to lal collection as token");
                        lal.add(n);
                    }

                    // With two or more words, the last word is tested against the "9AA" mask. When
                    // it passes, the last two words become the postcode and the words before them
                    // the last address line. Example: "Town AB1 2CD" gives "Town" and "AB1 2CD".
                    if(lal.size() >= 2)
                    {
                        //check the last value in the array
                        String lt = (String)lal.get(lal.size() - 1);
                        System.out.println("Last token lt :- " + lt);

                        if(FlowUtils.checkFormat("9AA", lt))
                        {
                            System.out.println("Checked format and found to be true");
                            int j = 0;
                            Iterator it = lal.iterator();
                            StringBuffer lastAddress = new StringBuffer();
                            StringBuffer pc = new StringBuffer();

                            while(it.hasNext())
                            {
                                String nxt = (String)it.next();

                                if(j < (lal.size() -2))
                                {
                                    lastAddress.append(nxt + " ");
                                }
                                else
                                {
                                    pc.append(nxt + " ");
                                }

                                j++;
                            }

                            System.out.println("lastAddress :- " + lastAddress);
                            System.out.println("pc :- " + pc);

                            // A final token of exactly two words has nothing before the postcode,
                            // so only the postcode item is added.
                            if(lastAddress.length() > 0)
                            {
                                al.add(lastAddress.toString().trim());
                            }

                            if(pc.length() > 0)
                            {
                                al.add(pc.toString().trim());
                            }
                        }
                        else
                        {
                            // No postcode: the final token is kept whole as an ordinary line.
                            al.add(nt);
                        }
                    }
                    else
                    {
                        // A single-word final token is kept whole as an ordinary line.
                        al.add(nt);
                    }
                }
                else
                {
                    al.add(nt);
                }
            }

            // An empty list becomes null, which evaluate reads as nothing to assign.
            if(al.size() == 0)
            {
                al = null;
            }

            return al;
        }
    }



    /**
     * Returns the index of the first match that matches the search string
     * found in the selection of values.
     */
    public static class StrIndex implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_DOUBLE type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Needs the search value plus at least one candidate, all strings. The result is
            // numeric.
            if(!(argTypes.length > 1))
            {
                throw new CompileException(5, pos);
            }

            //Must be string variables
            for(int i=0; i < argTypes.length; i++)
            {
                if(!(argTypes[i] == 2))
                {
                    throw new CompileException(9, pos);
                }
            }

            return 1;
        }


        /**
         * Evaluates the arguments that have been passed to the function and
         * finds the index position of the first match for the first argument
         * provided that matches any of the other values that are specified.
         * 
         * @param args matching values passed during validation
         * @param pos index position
         * @param param extra parameter se
         * @return matching result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            for(int i=0; i < args.length; i++)
            {
                if(!(args[i].getType() == 2))
                {
                    throw new RunTimeException(101, pos);
                }
            }

            String str = ((VariantString)args[0]).stringValue();
            int idx = -1;

            // Comparison ignores case and the first hit wins. The result is the candidate's
            // argument position counting from 1, or -1 when none matches. Example: StrIndex("b",
            // "a", "B", "b") returns 2.
            for(int i=1; i<args.length; i++)
            {
                String strI = ((VariantString)args[i]).stringValue();

                if(strI.equalsIgnoreCase(str))
                {
                    idx = i;
                    break;
                }
            }

            return new VariantNumber(new Double(String.valueOf(idx)));
        }
    }



    /**
     * Concatenates strings together.
     */
    public static class StrConcat implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_STRING type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // There is no count check, so zero arguments are accepted and evaluate to an empty
            // string.
            for(int i=0; i < argTypes.length; i++)
            {
                if(!(argTypes[i] == 2))
                {
                    throw new CompileException(9, pos);
                }
            }
            return 2;
        }


        /**
         * Evaluates the string concatenation and always returns a string object
         * that represents all the calculated values.
         * 
         * @param args values to be concatenated
         * @param pos index position of concatenation
         * @param param extra parameter se
         * @return concatenated string result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            for(int i=0; i < args.length; i++)
            {
                if(!(args[i].getType() == 2))
                {
                    throw new RunTimeException(101, pos);
                }
            }

            StringBuffer str = new StringBuffer("");
            String val = null;

            for(int i = 0; i < args.length; i++)
            {
                if(args[i] != null)
                {
                    //Handle HMTL space character
                    if(args[i].stringValue().equalsIgnoreCase("&nbsp;"))
                    {
                        // Only an argument that is exactly "&nbsp;", in any case, becomes a space.
                        // The entity inside longer text is kept as written.
                        val = " ";
                    }
                    else
                    {
                        val = args[i].stringValue();
                    }

                    str.append(val);
                }
            }

            return new VariantString(str.toString());
        }
    }



    /**
     * Concatenates an address string.
     */
    public static class AddrConcat implements HSFunction
    {
        //Works on the assumption that the address input originates from the
        //address variable copied over to the other string variables.  Hence,
        //any findings of "" should be omitted
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_STRING type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Exactly nine arguments are required. Only the first is type-checked here; the other
            // eight are checked at run time.
            if(!(argTypes.length == 9))
            {
                throw new CompileException(5, pos);
            }
            //Must be string variables
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }

            return 2;
        }


        /**
         * Evaluates the string concatenation and always returns a string object
         * that represents all the calculated values.  Each non-empty address
         * value after the first is preceded by a comma so that the resultant
         * address output looks formatted.
         * 
         * @param args values to be concatenated
         * @param pos index position of concatenation
         * @param param extra parameter se
         * @return concatenated string result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            for(int i=0; i < 9; i++)
            {
                if(!(args[i].getType() == 2))
                {
                    throw new RunTimeException(101, pos);
                }
            }

            // The first value starts the result as it is. Each later non-empty value is added
            // after ", ", and empty ones are dropped together with their separator. Example: "1
            // High St", "", "Town" followed by six empty values gives "1 High St, Town".
            String str = args[0].stringValue();

            for(int i=1; i < 9; i++)
            {
                if(( args[i] != null ))
                {
                    if(!args[i].stringValue().equals(""))
                    {
                        str += ", ";
                        str += args[i].stringValue();
                    }
                    else
                    {
                        continue;
                    }
                }
            }

            return new VariantString(str);
        }
    }



    /**
     * Obtains the length of the string passed as a parameter to the function.
     */
    public static class StringLen implements HSFunction
    {	
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_DOUBLE type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            if(!(argTypes.length == 1))
            {
                throw new CompileException(5, pos);
            }
            //Must be a string variable
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }

            return 1;
        }


        /**
         * Evaluates and returns the length of the string that has been passed
         * to the function.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            // Counts UTF-16 char units, so a character outside the Basic Multilingual Plane counts
            // as 2.
            int length = args[0].stringValue().length();

            return new VariantNumber(length);
        }
    }



    /**
     * Returns the position a particular substring occurs within the string
     * being operated upon.
     */
    public static class IndexOf implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_DOUBLE type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Takes the text and the substring, with an optional boolean third argument that
            // selects a case-sensitive search.
            if(!(argTypes.length >= 2))
            {
                throw new CompileException(5, pos);
            }
            //Must be a string variable
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }
            if(!(argTypes[1] == 2))
            {
                throw new CompileException(9, pos);
            }
            if(argTypes.length == 3 && !(argTypes[2] == 16))
            {
                throw new CompileException(9, pos);
            }

            return 1;
        }


        /**
         * Evaluates and returns the index position of the substring that has been
         * passed to the function.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return resulting index position
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2) &&
                    !(args[1].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            // Without the third argument the search ignores case.
            boolean caseSensitive = false;

            if(args.length == 3)
            {
                if(!(args[2].getType() == 16))
                {
                    throw new RunTimeException(101, pos);
                }
                else
                {
                    VariantBoolean varBool = (VariantBoolean)args[2];
                    caseSensitive = varBool.booleanValue();
                }
            }

            // Returns the zero-based position of the first occurrence, or -1 when it is absent. An
            // empty substring is found at 0.
            if(caseSensitive)
            {
                return new VariantNumber(args[0].stringValue().indexOf(args[1].stringValue()));
            }
            else
            {
                // Both sides are lower-cased with the default locale before searching.
                return new VariantNumber(args[0].stringValue().toLowerCase().indexOf(args[1].stringValue().toLowerCase()));
            }
        }
    }



    /**
     * Obtains a substring from the string being operated upon.
     */
    public static class SubString implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_STRING type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Takes the text and two numbers: the start, inclusive, and the end, exclusive.
            if(!(argTypes.length == 3))
            {
                throw new CompileException(5, pos);
            }
            //Must be a string variables
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }
            if(!(argTypes[1] == 1))
            {
                throw new CompileException(9, pos);
            }
            if(!(argTypes[2] == 1))
            {
                throw new CompileException(9, pos);
            }

            return 2;
        }


        /**
         * Evaluates and returns the substring between the passed start and end
         * positions of the passed string argument.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return resulting substring
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }
            if(!(args[1].getType() == 1))
            {
                throw new RunTimeException(101, pos);
            }
            if(!(args[2].getType() == 1))
            {
                throw new RunTimeException(101, pos);
            }

            // Example: ("Flowbuilder", 0, 4) gives "Flow". A negative start, an end past the
            // length, or a start greater than the end throws StringIndexOutOfBoundsException,
            // which is not turned into a RunTimeException here.
            String subStr = args[0].stringValue().substring(args[1].intValue(), args[2].intValue());

            return new VariantString(subStr);
        }
    }



    /**
     * Makes the first characters of the words upper case and the remaining
     * characters lower case.
     */
    public static class ProperCase implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_STRING type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            return StringFunctions.validateStringArg(argTypes, pos, param);
        }


        /**
         * Evaluates and returns the proper case form of the passed string argument.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return proper case string result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str = args[0].stringValue();
            // Splits only on spaces. Runs of spaces collapse to one and leading or trailing spaces
            // vanish, while tabs and hyphens stay inside a word. Example: "  hELLO   wORLD " gives
            // "Hello World". Empty input gives "".
            StringTokenizer tok = new StringTokenizer(str, " ");
            StringBuffer buff = new StringBuffer();
            boolean first = true;

            while(tok.hasMoreTokens())
            {
                String tmp = tok.nextToken();

                if(!first)
                {
                    buff.append(" ");
                }

                // A single-character word is only upper-cased. Longer words get the first
                // character upper-cased and the rest lower-cased.
                if(tmp.length() > 1)
                {
                    String lower = tmp.substring(1, tmp.length()).toLowerCase();
                    String initial = tmp.substring(0, 1).toUpperCase();
                    buff.append(initial);
                    buff.append(lower);
                }
                else
                {
                    String initial = tmp.toUpperCase();
                    buff.append(initial);
                }

                first = false;
            }

            return new VariantString(buff.toString());
        }
    }



    /**
     * Makes all characters in the string to a lower case value.
     */
    public static class ToLower implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_STRING type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            return StringFunctions.validateStringArg(argTypes, pos, param);
        }


        /**
         * Evaluates and returns the lower case form of the passed string argument.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return string in lower case form
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str = args[0].stringValue();

            // Uses the default locale, so the result for some letters depends on where it runs.
            return new VariantString(str.toLowerCase());
        }
    }



    /**
     * Makes all characters in the string to a upper case value.
     */
    public static class ToUpper implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_STRING type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            return StringFunctions.validateStringArg(argTypes, pos, param);
        }


        /**
         * Evaluates and returns the upper case form of the passed string argument.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return string in upper case form
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str = args[0].stringValue();

            // Uses the default locale, as ToLower does.
            return new VariantString(str.toUpperCase());
        }
    }



    /**
     * Tests whether or not the string is empty.
     */
    public static class IsEmpty implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_BOOL type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            if(argTypes.length != 1)
            {
                throw new CompileException(5, pos);
            }

            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }

            return 16;
        }


        /**
         * Evaluates and returns whether the string that is passed to the
         * function is empty.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return is empty result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str = args[0].stringValue();

            // Only a zero-length string counts as empty; a string of spaces does not.
            return new VariantBoolean(str.length() == 0);
        }
    }



    /**
     * Tests whether or not the string is a valid e-mail format.
     */
    public static class EmailValid implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_BOOL type
         * @throws CompileException
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            if(argTypes.length != 1)
            {
                throw new CompileException(5, pos);
            }

            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }

            return 16;
        }


        /**
         * Evaluates and returns if the passed in string argument is a valid email
         * address.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return is the object a valid email address
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str = args[0].stringValue();
            // A new validator is made on each call, and only isValid() is kept from its output.
            BasicEmailValidator validator = new BasicEmailValidator();
            EmailValidatorOutput evo = validator.validate(str);

            return new VariantBoolean(evo.isValid());
        }
    }



    /**
     * Tests whether or not two strings are equal.
     */
    public static class Equals implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_BOOL type
         * @throws CompileException
         */		
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Takes two strings, with an optional boolean third argument that selects a
            // case-sensitive comparison.
            if(!(argTypes.length >= 2))
            {
                throw new CompileException(5, pos);
            }

            //Must be a string variable
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }
            if(!(argTypes[1] == 2))
            {
                throw new CompileException(9, pos);
            }
            if(argTypes.length == 3 && !(argTypes[2] == 16))
            {
                throw new CompileException(9, pos);
            }

            return 16;
        }


        /**
         * Evaluates and returns whether the strings are equal or not. 
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return whether the strings are equal or not
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str1 = args[0].stringValue();

            if(!(args[1].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String str2 = args[1].stringValue();
            // Defaults to ignoring case when the third argument is absent.
            boolean caseSensitive = false;

            if(args.length == 3)
            {
                if(!(args[2].getType() == 16))
                {
                    throw new RunTimeException(101, pos);
                }
                else
                {
                    VariantBoolean varBool = (VariantBoolean)args[2];
                    caseSensitive = varBool.booleanValue();
                }
            }

            boolean ret = false;

            if(caseSensitive)
            {
                ret = str1.equals(str2);
            }
            else
            {
                // Case is folded character by character, so "Abc" and "aBC" are equal.
                ret = (str1.compareToIgnoreCase(str2) == 0);
            }

            return new VariantBoolean(ret);
        }
    }



    /**
     * Tests whether or not a string is in another string.
     */
    public static class InStr implements HSFunction
    {
        /**
         * Validates the correct number of parameters being passed to the function
         * and ensures that they are of the correct type for the function to operate
         * correctly.
         * 
         * @param argTypes array of argument types
         * @param pos current index in the array
         * @param param extra parameter se
         * @return Compile ARG_TYPE_BOOL type
         * @throws CompileException
         */	
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            // Takes the text to search and one or more strings to look for.
            if(!(argTypes.length >= 2))
            {
                throw new CompileException(5, pos);
            }

            //Must be a string variable
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }

            //All others must be strings
            for(int i = 1; i < argTypes.length; i++)
            {
                if(!(argTypes[i] == 2))
                {
                    throw new CompileException(9, pos);
                }
            }

            return 16;
        }


        /**
         * Evaluates and returns if the requested string exists inside the test string
         * that has been passed as a parameter to the function.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return boolean result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {
            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String testStr = args[0].stringValue();

            //Validate rest
            for(int i=1; i < args.length; i++)
            {
                if(!(args[i].getType() == 2))
                {
                    throw new RunTimeException(101, pos);
                }
            }

            //Search for each string and return if true
            for(int i = 1; i < args.length; i++)
            {
                String findStr = args[i].stringValue();

                // The search is case-sensitive and stops at the first candidate found. An empty
                // candidate always matches, since indexOf("") returns 0.
                if(testStr.indexOf(findStr) != -1)
                {
                    return new VariantBoolean(true);
                }
            }

            return new VariantBoolean(false);
        }
    }



    /**
     * Tests that a string format matches the mask supplied in the format string.
     * <p>
     * The format string consists of the following characters:
     * <br>A - Alphabetical Upper Case
     * <br>a - Alphabetical Lower Case
     * <br>9 - Numeric 0 to 9
     * <br>Literals - matched literally (case sensitively)
     */
    public static class CheckFormat implements HSFunction
    {
        /**
         * Takes the test string and the mask, both strings, and yields a boolean.
         */
        public int validate(int[] argTypes, int pos, Object param) throws CompileException
        {
            if(!(argTypes.length == 2))
            {
                throw new CompileException(5, pos);
            }

            //Test string must be a string
            if(!(argTypes[0] == 2))
            {
                throw new CompileException(9, pos);
            }

            //Format string must be a string
            for(int i=1; i < argTypes.length; i++)
            {
                if(!(argTypes[1] == 2))
                {
                    throw new CompileException(9, pos);
                }
            }

            return 16;
        }


        /**
         * Evaluates the string format passed as a parameter to the function and
         * returns if the format corresponds to the format string.
         * 
         * @param args values passed to the function
         * @param pos index position
         * @param param extra parameter se
         * @return string format result
         * @throws RunTimeException
         */
        public Variant evaluate(Variant[] args, int pos, Object param) throws RunTimeException
        {

            if(!(args[0].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String testStr = args[0].stringValue();

            if(!(args[1].getType() == 2))
            {
                throw new RunTimeException(101, pos);
            }

            String formatStr = args[1].stringValue();

            // Strings of different length never match, so the mask must spell out every character.
            if(testStr.length() != formatStr.length())
            {
                return new VariantBoolean(false);
            }

            for(int i = 0; i < testStr.length(); i++)
            {
                // Compared position by position; the first mismatch ends the check.
                if(!matchFormatChar(testStr.charAt(i), formatStr.charAt(i)))
                {
                    return new VariantBoolean(false);
                }
            }

            return new VariantBoolean(true);
        }


        /**
         * Matches values that are passed to the function by testing to see the
         * corresponding formatt type.  Then it returns the boolean result of the
         * matching operation.
         * 
         * @param test
         * @param format
         * @return matching arguments result
         */
        private boolean matchFormatChar(char test, char format)
        {
            // Driven by the class of the test character. A mask letter is never a literal: "X" in
            // the mask accepts any upper-case letter. Examples: "AB1" fits "AA9", "ab1" does not,
            // and "A-1" fits "A-9".
            switch(formatType(test))
            {
                case DIG_FMT:
                    return (formatType(format) == DIG_FMT);

                case UC_FMT:
                    return (formatType(format) == UC_FMT);

                case LC_FMT:
                    return (formatType(format) == LC_FMT);

                default:
                    // A test character outside A-Z, a-z and 0-9 must equal the mask character
                    // exactly.
                    return (test == format);
            }
        }


        /**
         * Returns the format type (as described above) for the specified character
         * 
         * @param ch
         * @return format type of the character as described above
         */
        private short formatType(char ch)
        {
            // Only the ASCII ranges are classified, so accented letters and other symbols are
            // literals.
            if((ch >= 'A') && (ch <= 'Z'))
            {
                return UC_FMT;
            }
            if((ch >= 'a') && (ch <= 'z'))
            {
                return LC_FMT;
            }
            if((ch >= '0') && (ch <= '9'))
            {
                return DIG_FMT;
            }
            else
            {
                return LIT_FMT;
            }
        }
    }




    /**
     * Validates that the parameters passed to the function are of the correct type
     * and that there is a sufficient number of parameters being passed to the
     * function.
     * 
     * @param argTypes
     * @param pos
     * @param param
     * @return
     * @throws CompileException
     */
    protected static int validateStringArg(int[] argTypes, int pos, Object param) throws CompileException
    {
        // Shared by ProperCase, ToLower and ToUpper: exactly one string argument and a string
        // result. A change here affects all three.
        if(!(argTypes.length == 1))
        {
            throw new CompileException(5, pos);
        }

        //Must be a string variable
        if(!(argTypes[0] == 2))
        {
            throw new CompileException(9, pos);
        }

        return 2;
    }
}
