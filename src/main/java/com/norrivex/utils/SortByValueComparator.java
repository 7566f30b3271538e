package com.norrivex.utils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Used to sort a HashMap by value.
 *
 * Make sure you use a new instance of SortByValueComparator
 * as follows:
 *     SortByValueComparator cmp = new SortByValueComparator(nameValuesHash);
 *     nameValuesSortedMap = new TreeMap(cmp);
 * Use Iterator to go through the nameValuesHash, and then insert
 * the values into the TreeMap.  This TreeMap will then be sorted
 * by its values. Equal values are ordered by key.
 *
 */

public class SortByValueComparator implements Comparator, Serializable {
    private Map mapin = null;

    public SortByValueComparator(Map mapin){
        this.mapin = mapin;
    }


    /**
     * Both objects must be String keys of mapin with String values. A key missing from the map
     * gives a null value and a NullPointerException below.
     */
    public int compare(Object o1, Object o2){
        String val1 = (String)mapin.get(o1);
        String val2 = (String)mapin.get(o2);
        String key1 = (String)o1;
        String key2 = (String)o2;

        // Ties fall back to key order. A TreeMap treats a result of 0 as the same key, so without
        // this, keys with equal values would replace each other.
        if (val1.equals(val2)) {
            return key1.compareTo(key2);
        }

        return val1.compareTo(val2);
    }
}
