package net.jalsavo.papyrus.sbml;

import java.util.HashMap;
import java.util.Iterator;

/**
 * String-to-string property map whose getters never return null: get gives "" and getFloat gives 0
 * for a missing key.
 */
public class PropMap {
	private final HashMap<String, String> mMap = new HashMap<String, String>();

	public Iterator<String> keyIterator() {
		return mMap.keySet().iterator();
	}

	/**
	 * A later put with the same key replaces the earlier value.
	 */
	public void put(String key, String value) {
		mMap.put(key, value);
	}

	public String get(String key) {
		String value = mMap.get(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * A value that is present but not numeric makes Float.parseFloat throw NumberFormatException.
	 */
	public float getFloat(String key) {
		float value = 0;
		String valueString = mMap.get(key);
		if (valueString != null) {
			value = Float.parseFloat(valueString);
		}
		return value;
	}
}
