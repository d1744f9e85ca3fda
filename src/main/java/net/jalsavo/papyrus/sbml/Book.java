/*
 * Wraps a native book handle and forwards page, drawable, background, offset, search and
 * table-of-contents queries to native methods keyed by that handle. Every Page, Document and
 * Section built here is given this book, and pages from getPageAt share one DrawableFactory. The
 * Document wrapper is made on the first getDocument call and then reused, and getVolume goes
 * through it. The native book is freed in finalize.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Book {
	
	/**
	 * Native handle given as the first argument to each native call in this class and released
	 * once in finalize.
	 */
	private final long mNativeBook;
	private final FontFactory mFontFactory;
	/**
	 * One factory per book, handed to every page from getPageAt so those pages share it rather
	 * than each creating its own.
	 */
	private final DrawableFactory mDrawableFactory = new DrawableFactory();
	/**
	 * Set by getDocument; null until its first call.
	 */
	private Document mDocument = null;
	private Section[] mTocSections = null;

	/**
	 * Page geometry filled in by BookCompileParams.load; each value starts at zero.
	 */
	public static class Layout {
		public boolean isTwoSided = false;
		public float pageWidth = 0;
		public float pageHeight = 0;
		public float pageMarginTop = 0;
		public float pageMarginBottom = 0;
		public float pageMarginLeft = 0;
		public float pageMarginRight = 0;
		public float pageGutterLeft = 0;
		public float pageGutterRight = 0;
	}
	
	protected Book(long nativeBook, FontFactory fontFactory) {
		mNativeBook = nativeBook;
		mFontFactory = fontFactory;
	}
	
	public int getPageCount() {
		return nativeGetPageCount(mNativeBook);
	}
	
	/**
	 * A zero native handle maps to null; otherwise the page holds this book and its shared
	 * drawable factory.
	 */
	public Page getPageAt(int pageIndex) {
		long nativePage = nativeGetPageAt(mNativeBook, pageIndex);
		return nativePage != 0 ? new Page(nativePage, mFontFactory, mDrawableFactory, this) : null;
	}

	/**
	 * noBkgnd, pageMarker and selections pass straight to native code; BookRenderer.drawPage fills
	 * them from its delegate and its current selections, and selections is null when none were
	 * added.
	 */
	public Drawable[] getPageDrawables(int pageIndex, boolean noBkgnd, String pageMarker, Selection[] selections) {
		return nativeGetPageDrawables(mNativeBook, pageIndex, noBkgnd, pageMarker, selections);
	}

	public PageBackgroundContext getPageBackgroundContext(int pageIndex) {
		return nativeGetPageBackgroundContext(mNativeBook, pageIndex);
	}

	public Document getDocument() {
		// Built once; later calls return the same Document, so the native document lookup runs
		// only on the first call.
		if (mDocument == null) {
			mDocument = new Document(nativeGetDocument(mNativeBook), this);
		}
		return mDocument;
	}
	
	public long getVolume() {
		return getDocument().getVolume();
	}
	
	/**
	 * Each call rebuilds the section array through getTocSections.
	 */
	public int getTocSectionCount() {
		return getTocSections().length;
	}
	
	public Section getTocSectionAt(int index) {
		Section[] sections = getTocSections();
		// An index that is negative or past the end gives null instead of throwing; e.g. index 3
		// with 3 sections returns null.
		return (index >= 0 && index < sections.length) ? sections[index] : null; 
	}

	public int convertOffsetToPageIndex(long offset) {
		return nativeConvertOffsetToPageIndex(mNativeBook, offset);
	}
	
	public long convertPageIndexToOffset(int pageIndex) {
		return nativeConvertPageIndexToOffset(mNativeBook, pageIndex);
	}

	/**
	 * The search starts from minOffset, and the long result is returned from native code
	 * unchanged.
	 */
	public long searchText(String text, long minOffset) {
		return nativeSearchText(mNativeBook, text, minOffset);
	}

	/**
	 * Frees the native book when collected; pages and sections taken from it hold this book, so it
	 * is not collected before them.
	 */
	@Override
	protected void finalize() throws Throwable {
		nativeDisposeBook(mNativeBook);
	}
	
	/**
	 * Gets the section handles from native code and wraps each in a new Section tied to this book,
	 * replacing mTocSections on every call; an empty native array gives an empty Section array.
	 */
	private Section[] getTocSections() {
		long[] nativeSections = nativeGetTocSections(mNativeBook); 
		mTocSections = new Section[nativeSections.length];
		for (int i = 0; i < nativeSections.length; i++) {
			mTocSections[i] = new Section(nativeSections[i], this);
		}
		return mTocSections;
	}
	
	private native void nativeDisposeBook(long nativeBook); 
	private native int nativeGetPageCount(long nativeBook);
	private native long nativeGetPageAt(long nativeBook, int pageIndex);
	private native Drawable[] nativeGetPageDrawables(long nativeBook, int pageIndex, boolean noBkgnd, String pageMarker, Selection[] selections);
	private native PageBackgroundContext nativeGetPageBackgroundContext(long nativeBook, int pageIndex);
	private native long nativeGetDocument(long nativeBook);
	private native long[] nativeGetTocSections(long nativeBook);
	private native int nativeConvertOffsetToPageIndex(long nativeBook, long offset);
	private native long nativeConvertPageIndexToOffset(long nativeBook, int pageIndex);
	private native long nativeSearchText(long nativeBook, String text, long minOffset); 
}
