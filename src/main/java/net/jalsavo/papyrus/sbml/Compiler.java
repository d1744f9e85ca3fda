/*
 * Compiles books, pages and single sections through native code, wrapping each nonzero native
 * result in a Book or Page and returning null for a zero result. The delegate serves native code
 * file text and object sizes during compilation. The font factory goes to every compile call, and
 * the environment variables go to the book and page compiles.
 */
package net.jalsavo.papyrus.sbml;

public class Compiler {
	
	/**
	 * Callbacks native code can make while compiling: getFileText supplies the source text for a
	 * file name and getObjectSize returns an object's size.
	 */
	public interface Delegate {
		String getFileText(Compiler compiler, String fileName);
		Size getObjectSize(Compiler compiler, UnitResolver unitResolver, Node node, String name, PropMap props);
	}
	
	private final Delegate mDelegate;
	private final FontFactory mFontFactory;
	private final PropMap mEnvVariables;
	
	public Compiler(Delegate delegate, FontFactory fontFactory, PropMap envVariables) {
		mDelegate = delegate;
		mFontFactory = fontFactory;
		mEnvVariables = envVariables;
	}

	public Book compileBook(BookCompileParams params) {
		long nativeBook = nativeCompileBook(mDelegate, mFontFactory, mEnvVariables, params);
		return nativeBook != 0 ? new Book(nativeBook, mFontFactory) : null;
	}
	
	public Page compilePage(PageCompileParams params) {
		long nativePage = nativeCompilePage(mDelegate, mFontFactory, mEnvVariables, params);
		// Pages compiled here have no book and get a drawable factory of their own.
		return nativePage != 0 ? new Page(nativePage, mFontFactory) : null;
	}
	
	/**
	 * Compiles the section's node alone with the given layout; unlike the other two compile
	 * methods, no environment variables are passed.
	 */
	public Page compilePage(Section section, Page.Layout layout) {
		long nativePage = nativeCompileSection(mDelegate, mFontFactory, section.mNativeNode, layout);
		return nativePage != 0 ? new Page(nativePage, mFontFactory) : null;
	}

	private native long nativeCompileBook(Delegate delegate, FontFactory fontFactory, PropMap envVariables, BookCompileParams params);
	private native long nativeCompilePage(Delegate delegate, FontFactory fontFactory, PropMap envVariables, PageCompileParams params);
	private native long nativeCompileSection(Delegate delegate, FontFactory fontFactory, long nativeNode, Page.Layout layout);
}
