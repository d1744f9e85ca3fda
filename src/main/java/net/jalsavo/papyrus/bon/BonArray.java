/*
 * An ordered list of BonValue entries that drops nulls on add. Its typed getters unwrap an entry
 * as a map, array or string, and give null when the entry holds another kind.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;

public final class BonArray {

    // =========================================================================
    //  INSTANCE VARIABLES
    // =========================================================================

    private final ArrayList<BonValue> mValues = new ArrayList<BonValue>();

    // =========================================================================
    //  INSTANCE METHODS
    // =========================================================================

    public void add(BonValue value) {
        // Null is skipped, so indexes close up: adding a, null, b leaves b at index 1.
        if (value != null) mValues.add(value);
    }

    public void addAll(BonArray array) {
        mValues.addAll(array.mValues);
    }

    public BonValue get(int index) {
        return mValues.get(index);
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it show up in this array.
     */
    public ArrayList<BonValue> values() {
        return mValues;
    }

    /**
     * Keeps only string entries, so positions differ from get: entries map, "a", "b" give ["a",
     * "b"].
     */
    public ArrayList<String> stringValues() {
        ArrayList<String> values = new ArrayList<String>();

        for (BonValue value : mValues) {
            if (value.isString()) {
                values.add(value.toString());
            }
        }

        return values;
    }

    public void clear() {
        mValues.clear();
    }

    public int size() {
        return mValues.size();
    }

    // =========================================================================
    //  TYPED OPERATORS
    // =========================================================================

    public BonMap getMap(int index) {
        // get throws IndexOutOfBoundsException for an index outside 0 to size-1; the null check
        // covers entries put in through values().
        BonValue value = mValues.get(index);
        return (value != null) ? value.toMap() : null;
    }

    public BonArray getArray(int index) {
        BonValue value = mValues.get(index);
        return (value != null) ? value.toArray() : null;
    }

    public String getString(int index) {
        BonValue value = mValues.get(index);
        return (value != null) ? value.toString() : null;
    }

}
