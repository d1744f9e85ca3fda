/*
 * Box whose text is fetched from the native box on every call.
 */
package net.jalsavo.papyrus.sbml;

public class TextBox extends Box {
	// Constructors
	protected TextBox(long nativeBox) {
		super(nativeBox);
	}
	
	// Attributes
	public String getText() {
		return nativeGetText(mNativeBox);
	}

	// Native Methods
	private native String nativeGetText(long nativeBox);
}
