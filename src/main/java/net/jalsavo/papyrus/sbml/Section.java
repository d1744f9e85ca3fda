/*
 * Wraps a native section node, exposing its text and two indexed views of its children: every
 * child node, or only child sections. Each lookup asks native code for a child handle and wraps it
 * in a new Java object; a zero handle yields null instead.
 */
package net.jalsavo.papyrus.sbml;

public class Section extends ElementNode {
	/**
	 * One-element buffer the native call fills with a type code for the returned child; created on
	 * first use, then reused by later calls on this section.
	 */
	private char[] mNodeType = null;
	// The book this section was taken from, held so the native book outlives the section
	private Book mBook = null;
	
	// Constructors
	protected Section(long nativeSection) {
		super(nativeSection);
	}
	
	protected Section(long nativeSection, Book book) {
		super(nativeSection);
		mBook = book;
	}
	
	// Attributes
	public String getText() {
		return nativeGetText(mNativeNode);
	}
	
	// Child Nodes and Sections
	public int getChildNodeCount() {
		return nativeGetChildNodeCount(mNativeNode);
	}
	
	public Node getChildNodeAt(int index) {
		if (mNodeType == null) {
			mNodeType = new char[1];
		}
		long nativeChildNode = nativeGetChildNodeAt(mNativeNode, index, mNodeType);
		if (nativeChildNode == 0) {
			return null;
		} else {
			// Code 's' gives a Section, 't' a TextNode, and any other code a plain Node.
			if (mNodeType[0] == 's') {
				return new Section(nativeChildNode);
			} else if (mNodeType[0] == 't') {
				return new TextNode(nativeChildNode);
			} else {
				return new Node(nativeChildNode);
			}
		}
	}
	
	public int getChildSectionCount() {
		return nativeGetChildSectionCount(mNativeNode);
	}
	
	public Section getChildSectionAt(int index) {
		long nativeChildSection = nativeGetChildSectionAt(mNativeNode, index);
		if (nativeChildSection == 0) {
			return null;
		} else {
			return new Section(nativeChildSection);
		}
	}

	// Native Methods
	private native String nativeGetText(long nativeNode);
	private native int nativeGetChildNodeCount(long nativeNode);
	private native long nativeGetChildNodeAt(long nativeNode, int index, char[] outType);
	private native int nativeGetChildSectionCount(long nativeNode);
	private native long nativeGetChildSectionAt(long nativeNode, int index);
}
