/*
 * Node with a tag and string properties read from native code, plus a property lookup that climbs
 * through parent sections.
 */
package net.jalsavo.papyrus.sbml;

public class ElementNode extends Node {

	protected ElementNode(long nativeNode) {
		super(nativeNode);
	}

	public String getTag() {
		return nativeGetTag(mNativeNode);
	}
	
	public String getProperty(String key) {
		return nativeGetProperty(mNativeNode, key);
	}

	/**
	 * Checks this node, then each parent from getParent in turn, and returns the first non-null
	 * value; null when no node up to the root has the property.
	 */
	public String getDeepProperty(String name) {
		ElementNode node = this;
		while (node != null) {
			String value = node.getProperty(name);
			if (value != null) {
				return value;
			}
			node = node.getParent();
		}
		return null;
	}

	private native String nativeGetTag(long nativeNode);
	private native String nativeGetProperty(long nativeNode, String key);
}
