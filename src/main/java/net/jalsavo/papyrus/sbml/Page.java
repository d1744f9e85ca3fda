/*
 * Wraps a native page handle and forwards layout, drawable, object, property, box and style
 * queries to native code. The layout is read once on the first getLayout call and cached. Boxes,
 * sections and styles come back as new wrappers around further native handles, and zero handles
 * become null. A page comes from Book.getPageAt or from Compiler, and the native page is freed in
 * finalize.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Page {
	
	/**
	 * Flags passed through unchanged to the native lookups in getProperty and
	 * getSectionForProperty.
	 */
	public static final int PROPGET_ORDER_FIRST = 0;
	public static final int PROPGET_DEPTH_FIRST = 1;

	/**
	 * Page size and margins; content size subtracts both margins, e.g. width 600 with left 40 and
	 * right 60 gives 500.
	 */
	public static class Layout {
		public float width = 0;
		public float height = 0;
		public float marginTop = 0;
		public float marginBottom = 0;
		public float marginLeft = 0;
		public float marginRight = 0;
		
		public float contentWidth() {
			return width - (marginLeft + marginRight);
		}
		
		public float contentHeight() {
			return height - (marginTop + marginBottom);
		}
	}

	private final long mNativePage;
	private Layout mLayout = null;
	private final FontFactory mFontFactory;
	private final DrawableFactory mDrawableFactory;
	/**
	 * The book this page was taken from, held so the native book outlives the page; null for a
	 * compiled page.
	 */
	private final Book mBook;
	
	protected Page(long nativePage, FontFactory fontFactory) {
		this(nativePage, fontFactory, null, null);
	}
	
	protected Page(long nativePage, FontFactory fontFactory, DrawableFactory drawableFactory, Book book) {
		// A page without a factory from a book gets one of its own, so mDrawableFactory is never
		// null.
		if (drawableFactory == null) {
			drawableFactory = new DrawableFactory(); 
		}
		mNativePage = nativePage;
		mFontFactory = fontFactory;
		mDrawableFactory = drawableFactory;
		mBook = book;
	}
	
	public Layout getLayout() {
		if (mLayout == null) {
			mLayout = new Layout();
			// Native code returns six floats in the order width, height, top, bottom, left, right;
			// they are copied once and the Layout is cached.
			float[] rect = nativeGetLayout(mNativePage);
			mLayout.width = rect[0];
			mLayout.height = rect[1];
			mLayout.marginTop = rect[2];
			mLayout.marginBottom = rect[3];
			mLayout.marginLeft = rect[4];
			mLayout.marginRight = rect[5];
		}
		return mLayout;
	}
	
	/**
	 * selections may be null, which is what PageRenderer passes when none were added.
	 */
	public Drawable[] getDrawables(Selection[] selections) {
		return nativeGetDrawables(mNativePage, selections);
	}
	
	public Object[] getObjects() {
		return nativeGetObjects(mNativePage);
	}
	
	public String getProperty(String name, int flag) {
		return nativeGetProperty(mNativePage, name, flag);
	}

	public Section getSectionForProperty(String name, int flag) {
		long nativeSection = nativeGetSectionForProperty(mNativePage, name, flag);
		// A zero handle gives null; a found section is not tied to a book.
		return nativeSection != 0 ? new Section(nativeSection) : null;
	}
	
	public int getBoxCount() {
		return nativeGetBoxCount(mNativePage);
	}
	
	public Box getBoxAt(int boxIndex) {
		// The one-char buffer lets native code report the box kind along with the handle: 't'
		// builds a TextBox, 'o' an ObjectBox, and any other value a plain Box.
		char[] buffer = new char[1];
		long nativeBox = nativeGetBoxAt(mNativePage, boxIndex, buffer);
		if (nativeBox == 0) return null;
		return buffer[0] == 't' ? new TextBox(nativeBox) : (buffer[0] == 'o' ? new ObjectBox(nativeBox) : new Box(nativeBox));
	}
	
	public Style queryStyleForProperty(String name, float x, float y, float length) {
		// A zero native handle means no style matched and gives null.
		long nativeStyle = nativeQueryStyleForProperty(mNativePage, name, x, y, length);
		return nativeStyle == 0 ? null : new Style(nativeStyle);
	}
	
	@Override
	protected void finalize() throws Throwable {
    	nativeDisposePage(mNativePage);
	}
	
	private native void nativeDisposePage(long nativePage);
	private native float[] nativeGetLayout(long nativePage);
	private native Drawable[] nativeGetDrawables(long nativePage, Selection[] selections);
	private native Object[] nativeGetObjects(long nativePage);
	private native String nativeGetProperty(long nativePage, String key, int flag);
	private native long nativeGetSectionForProperty(long nativePage, String key, int flag);
	private native int nativeGetBoxCount(long nativePage);
	private native long nativeGetBoxAt(long nativePage, int boxIndex, char[] buffer);
	private native long nativeQueryStyleForProperty(long nativePage, String key, float x, float y, float length);
}
