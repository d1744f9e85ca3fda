/*
 * Base wrapper for a native box handle; Page.getBoxAt returns a plain Box when the box kind is
 * neither text nor object.
 */
package net.jalsavo.papyrus.sbml;

public class Box {
	protected final long mNativeBox;
	
	protected Box(long nativeBox) {
		mNativeBox = nativeBox;
	}
}
