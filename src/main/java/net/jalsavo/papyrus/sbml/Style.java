/*
 * Reads and writes named properties on a native style object through its handle, which the
 * constructor asserts is nonzero when assertions are enabled.
 */
package net.jalsavo.papyrus.sbml;

public class Style {
	private final long mNativeStyle;
	
	// Constructors
	protected Style(long nativeStyle) {
		assert(nativeStyle != 0);
		mNativeStyle = nativeStyle;
	}
	
	// Style Properties
	public String getProperty(String key) {
		return nativeGetProperty(mNativeStyle, key);
	}

	public void setProperty(String key, String value) {
		nativeSetProperty(mNativeStyle, key, value);
	}

	// Native Methods
	private native String nativeGetProperty(long nativeStyle, String key);
	private native String nativeSetProperty(long nativeStyle, String key, String value);
}
