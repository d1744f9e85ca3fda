/*
 * Node variant whose text is fetched from native code on every call.
 */
package net.jalsavo.papyrus.sbml;

public class TextNode extends Node {
	public TextNode(long nativeNode) {
		super(nativeNode);
	}

	public String getText() {
		return nativeGetText(mNativeNode);
	}
	
	private native String nativeGetText(long nativeNode);
}
