/*
 * Root section of a node tree, adding a volume query and a lookup of sections by id, both through
 * native calls on its node handle.
 */
package net.jalsavo.papyrus.sbml;

public class Document extends Section {

	protected Document(long nativeDocument) {
		super(nativeDocument);
	}
	
	protected Document(long nativeDocument, Book book) {
		super(nativeDocument, book);
	}
	
	public long getVolume() {
		return nativeGetVolume(mNativeNode);
	}
	
	public Section findSectionById(String sectionId) {
		long nativeSection = nativeFindSectionById(mNativeNode, sectionId);
		// A zero handle means no section has that id and gives null; a found section is created
		// without a book.
		return nativeSection == 0 ? null : new Section(nativeSection);
	}
	
	private native long nativeGetVolume(long nativeDocument);
	private native long nativeFindSectionById(long nativeNode, String sectionId);
}
