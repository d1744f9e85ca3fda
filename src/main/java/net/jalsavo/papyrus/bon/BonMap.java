/*
 * A string-keyed map of BonValue entries backed by a HashMap. Its typed getters unwrap an entry as
 * a map, array or string, and give null for a missing key or a different kind.
 */
package net.jalsavo.papyrus.bon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class BonMap {

    // =========================================================================
    //  INSTANCE VARIABLES
    // =========================================================================

    private final HashMap<String, BonValue> mValueMap = new HashMap<String, BonValue>();

    // =========================================================================
    //  INSTANCE METHODS
    // =========================================================================

    public void put(String key, BonValue value) {
        // Accepts a null value, and a repeated key replaces the earlier entry.
        mValueMap.put(key, value);
    }

    public BonValue get(String key) {
        return mValueMap.get(key);
    }

    /**
     * A key stored with a null value counts as absent here, although it still adds to size.
     */
    public boolean hasKey(String key) {
        return (mValueMap.get(key) != null);
    }

    public void clear() {
        mValueMap.clear();
    }

    public int size() {
        return mValueMap.size();
    }

    /**
     * Returns the live backing HashMap, not a copy; edits through it change this map, as do
     * removals through keySet.
     */
    public HashMap<String, BonValue> toMap() {
        return mValueMap;
    }

    public Set<String> keySet() {
        return mValueMap.keySet();
    }

    public Iterator<String> keyIterator() {
        return mValueMap.keySet().iterator();
    }

    // =========================================================================
    //  TYPED OPERATORS
    // =========================================================================

    public BonMap getMap(String key) {
        BonValue value = mValueMap.get(key);
        return (value != null) ? value.toMap() : null;
    }

    public BonArray getArray(String key) {
        BonValue value = mValueMap.get(key);
        return (value != null) ? value.toArray() : null;
    }

    public String getString(String key) {
        BonValue value = mValueMap.get(key);
        return (value != null) ? value.toString() : null;
    }

}
