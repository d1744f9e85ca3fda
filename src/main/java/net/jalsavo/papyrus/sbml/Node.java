/*
 * Wraps a native node handle and walks its parent chain through native calls.
 */
package net.jalsavo.papyrus.sbml;

public class Node {

	protected final long mNativeNode;
	
	protected Node(long nativeNode) {
		mNativeNode = nativeNode;
	}
	
	/**
	 * Two wrappers are equal when they hold the same native handle, so separate wrappers made for
	 * one node compare equal.
	 */
	public boolean equals(Node node) {
		return node != null && mNativeNode == node.mNativeNode;  
	}
	
	public Section getParent() {
		long nativeParent = nativeGetParent(mNativeNode);
		return nativeParent == 0 ? null : new Section(nativeParent);
	}

	/**
	 * Follows parents until native code returns a zero parent and wraps the last handle reached as
	 * a Document; a node with no parent is wrapped itself.
	 */
	public Document getDocument() {
		long nativeNode = mNativeNode;
		long nativeParent;
		for ( ; ; ) {
			nativeParent = nativeGetParent(nativeNode);
			if (nativeParent == 0) {
				break;
			}
			nativeNode = nativeParent;
		}
		return new Document(nativeNode);
	}
	
	public long getOffset() {
		return nativeGetOffset(mNativeNode);
	}
	
	private native long nativeGetParent(long nativeNode);
	private native long nativeGetOffset(long nativeNode);
}
