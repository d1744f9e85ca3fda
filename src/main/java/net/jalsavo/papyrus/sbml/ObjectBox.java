package net.jalsavo.papyrus.sbml;

/**
 * Box for an object, built by Page.getBoxAt when native code tags the box 'o'; its properties are
 * read from native code by key.
 */
public class ObjectBox extends Box {
	
	protected ObjectBox(long nativeBox) {
		super(nativeBox);
	}

	public String getProperty(String key) {
		return nativeGetProperty(mNativeBox, key);
	}
	
	private native String nativeGetProperty(long nativeBox, String key);
}
