package com.norrivex.variables;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.hakansoft.Formula.Variant;
import com.hakansoft.Formula.VariantArray;

import java.util.ArrayList;

/**
 * ArrayVariable is used to represent a complex data type
 * such as any number of dimensions of array.
 * The entryType can only be one of the supported Variables,
 * including these ArrayVariables (recursively).
 *
 * Certain methods from Variable are not used and so return empty strings.
 *
 */
public class ArrayVariable extends Variable {
    /**
     * Holds Variable elements; at outer dimensions these are nested ArrayVariables of the next
     * dimension.
     */
    private ArrayList array = new ArrayList();
    private boolean mustExist = false;
    private String entryType = null;
    private int numDims; // total number of dimensions, e.g. 3
    private int currDim; // current dimension, 0 is 'top,' e.g. 1 of 3

    /**
     * Instantiate an ArrayVariable within the current VariableContext.
     * Note that any ArrayVariable can potentially have nested arrays
     * if its entryType is an ArrayVariable.
     *
     * @param name the name of the array Variable
     * @param entryType Variable type that array will contain
     * @param mustExist true if an 'access' outside range of elements is error
     * @param numDims number of dimensions (1= array, 2=2d array, 3=3d array,..)
     * @param currDim this ArrayVariable's dimension
     * @param cfg the environment Configuration
     * @param log
     */
    public ArrayVariable (VariableContext context, String name,
                          String entryType, boolean mustExist,
                          int numDims, int currDim,
                          Configuration cfg, Log log) {
        // -1 and null fill currIdx and parent, which the full constructor does not store.
        this (context, name, entryType, mustExist, numDims, currDim, -1, null, cfg, log);
    }

    /**
     * Instantiate an ArrayVariable. This version is typically used internally
     * to create 'nested,' sub-dimensioned Variables.
     * <P><B>Dimensionality</B></P>
     * Note that any ArrayVariable can potentially have nested arrays
     * if its entryType is an ArrayVariable. This constructor allows you to
     * control the dimensionality in either case.
     *
     * @param name the name of the array Variable
     * @param entryType Variable type that array will contain. Note it's possible
     *        to dimension an array beyond its entry type...!
     * @param mustExist true if an 'access' outside range of elements is error
     * @param numDims number of dimensions (1= array, 2=2d array, 3=3d array,..)
     * @param currDim this ArrayVariable's position in its numDims-dimensional Variable world
     * @param currIdx unused parameter
     * @param parent unused parameter
     * @param cfg the environment Configuration
     * @param log
     */
    public ArrayVariable (VariableContext context, String name,
                          String entryType, boolean mustExist,
                          int numDims, int currDim, int currIdx, ArrayVariable parent,
                          Configuration cfg, Log log) {
        super(context, name, cfg, log);

        this.entryType = entryType;
        this.mustExist = mustExist;
        this.numDims = numDims;
        this.currDim = currDim;
    }

    /**
     * An array has no scalar value, so this is always "" and setValue ignores its input.
     */
    public String getValue() {
        return "";
    }

    public void setValue(String newVal, boolean reEval)
        throws Exception
    {
    }

    /**
     * Always returns true.
     */
    public boolean evaluate() {
        return true;
    }

    public int getHakansoftType() {
        return 8; // Hakansoft array type
    }

    /**
     * Elements are converted in order, and nested ArrayVariables become nested VariantArrays
     * through their own getHakansoftValue.
     */
    public Variant getHakansoftValue() {
        VariantArray hkVar = new VariantArray();
        for (int i=0; i < array.size(); i++) {
        	Variable nthVar = (Variable) array.get(i);
    	    hkVar.add(nthVar.getHakansoftValue());
        }
        return hkVar;
    }

    public boolean performTypeCheck (String userInput) {
        return true;
    }

    public String getTypeValidationMessage() {
        return "";
    }

    /**
     * Get the number of elements in this array.
     * Returns a temporary integer Variable whose name appends ".length" to the array name.
     *
     * @return a Variable containing the length of this array
     */
    public Variable getLengthAsVariable()
		throws Exception
	{
        // Each call creates a new TEMPINT variable named "<name>.length" in the context. Its value
        // is a snapshot and does not follow later setSize calls.
        Variable temp = getContext().createVariable(getName() + ".length","TEMPINT");
        temp.setValue(String.valueOf(array.size()));
        return temp;
    }

    /**
     * Get the number of elements in this array as an int.
     *
     * @return the length of this array
     */
    public int getLength() {
        return array.size();
    }

    public boolean getMustExist() {
        return mustExist;
    }

    public String getEntryType() {
        return entryType;
    }

    /**
     * Return the Variable element stored at the nominated position.
     * Will be null if element doesn't exist.
     *
     * @param idx 0 is first element
     *
     * @return the Variable at that index
     */
    public Variable getEntry (int idx) {
        // Out-of-range indexes give null rather than an exception. mustExist is not consulted
        // here, so callers decide what a null means.
        if ((idx >= array.size()) || (idx < 0)) return null;
        return (Variable)array.get(idx);
    }

    /**
     * Store a new Variable in the array element at the nominated position.
     * Nothing happens if the position doesn't exist.
     *
     * @param var new Variable to store
     * @param idx 0 is first element
     */
    public void setEntry (Variable var, int idx) {
        // Writing past the end is silently ignored; grow the array with addEntry or setSize first.
        if ((idx >= array.size()) || (idx < 0)) return;
        array.set(idx, var);
        return;
    }

    /**
     * Add the given entry to the array.
     * If array is empty this will be the first entry.
     *
     * @param var
     */
    public void addEntry (Variable var) {
        array.add(var);
    }

    /**
     * Pads out the array to the given size by adding entries
     * or removes entries from the end of the array
     * until the array is the given size.
     *
     * <P><B>Nested Dimensionality</B></P>
     * At the lowest dimension new entries are created from the entry type;
     * otherwise nested ArrayVariables of the next dimension are created.
     *
     * @param newSize of array
     */
    public void setSize (int newSize) {
        if (newSize == array.size()) return; // same size, nothing to do

        if (newSize < array.size()) {
            // contract array size...
            while (array.size() > newSize) {
                // Entries are removed from the end, so the remaining indexes keep their variables.
                array.remove(array.size() - 1); // remove last entry
            }
            return;
        }

        // else expand array size
        // And expand the nested arrays if required

        int nextDim = currDim + 1;
        while (array.size() < newSize) {
            Variable newVar = null;
            // With currDim c and numDims n, there are n - c levels of nested ArrayVariable before
            // entries come from entryType. For example, currDim 1 with numDims 2 gives one nested
            // level. New nested arrays start empty; their size is not set here.
            if (isLowestDimension()) {
                // Every new entry is named "temp"; positions, not names, identify entries.
                newVar = getContext().createVariable("temp", entryType);
            }
            else  {
                // not the lowest dimension so make a nested array of the next dimension
                newVar = new ArrayVariable(getContext(), "temp",  entryType, mustExist, numDims, nextDim, _cfg, _log);
            }

            array.add(newVar);
        }
    }

    /**
     * Returns true if this array is at the innermost dimension,
     * i.e. its current dimension equals the total number of dimensions.
     *
     * @return true if entries are created from the entry type
     */
    private boolean isLowestDimension() {
        return (currDim == numDims);
    }


    public boolean equals  (Object otherObj) {
        if (this == otherObj) {
            return true;
        }

        if (otherObj == null) {
            return false;
        }

        if (!(otherObj instanceof ArrayVariable )) {
            return false;
        }

        ArrayVariable otherVar = (ArrayVariable) otherObj;

        // Different lengths settle the result before the summaries are built.
        if (getLength() != otherVar.getLength() ) { //make sure the lengths are the same
            return false;
        }

        //since the length is the same lets check each instance
        StringBuffer thisVarString = new StringBuffer();
        this.summaryString(thisVarString);

        StringBuffer otherVarString = new StringBuffer();
        otherVar.summaryString(otherVarString);

        // Equality rests only on positions and values in the summaries. Names, entryType and
        // mustExist are not compared.
        return thisVarString.toString().equals( otherVarString.toString() ); // compares the string summaries
    }

    /**
     * Create a String to represent this array.
     * Mostly for debugging.
     *
     * This method is called recursively for nested ArrayVariables.
     *
     * Each non-array entry is written as:
     *     dim:index:value
     * followed by a space, where 0 is outer dimension, 1 is next, etc.
     *
     * @param out StringBuffer, passed in instead of returned for efficiency
     */
    public void summaryString (StringBuffer out) {
        // Nested arrays write their own entries with their own currDim and index. For example, a
        // leaf holding x at index 0 of a currDim 2 array writes "2:0:x ".
        for (int i=0; i < array.size(); i++) {
            Variable nthVar = (Variable) array.get(i);
            if (nthVar instanceof ArrayVariable) {
                ArrayVariable nthArray = (ArrayVariable) nthVar;
                // the nested array's own position comes first, as dim:index:
                out.append(currDim);
                out.append(":");
                out.append(i);
                out.append(":");
                nthArray.summaryString(out);
                continue;
            }

            // else write the entry itself
            out.append(currDim);
            out.append(":");
            out.append(i);
            out.append(":");
            out.append(nthVar.getValue());
            out.append(" ");
        }
    }
}
