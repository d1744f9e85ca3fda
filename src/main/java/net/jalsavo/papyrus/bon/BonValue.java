/*
 * Holds one parsed value, a BonMap, a BonArray or a String, that cannot be changed after
 * construction. Each to-method returns the held object when it is that kind and null otherwise.
 */
package net.jalsavo.papyrus.bon;

public final class BonValue {

    // =========================================================================
    //  INSTANCE VARIABLES
    // =========================================================================

    private Object mData = null;

    // =========================================================================
    //  INSTANCE METHODS
    // =========================================================================

    protected BonValue(Object data) {
        // These asserts run only when assertions are enabled; without that, any object is
        // accepted, even null.
        assert (data != null);

        mData = data;

        assert (isMap() || isArray() || isString());
    }

    public boolean isMap() {
        return mData instanceof BonMap;
    }

    public boolean isArray() {
        return mData instanceof BonArray;
    }

    public boolean isString() {
        return mData instanceof String;
    }

    public BonMap toMap() {
        return isMap() ? (BonMap) mData : null;
    }

    public BonArray toArray() {
        return isArray() ? (BonArray) mData : null;
    }

    @Override
    public String toString() {
        // Maps and arrays give null here, not a text form.
        return isString() ? (String) mData : null;
    }

}
