/*
 * Draws one page of a compiled book: the delegate supplies a page marker and a background answer,
 * then the book's drawables go through the PageRenderer type dispatch.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;

public class BookRenderer extends PageRenderer {

	public interface Delegate extends PageRenderer.Delegate {
		String getPageMarker(BookRenderer renderer, Book book, int pageIndex);
		boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex);
	}
	
	public BookRenderer(Delegate delegate) {
		super(delegate);
	}

	public void drawPage(Book book, int pageIndex) {
		// The cast holds because the constructor accepts only a BookRenderer.Delegate.
		Delegate delegate = (Delegate)mDelegate;
		// The delegate's answer is passed on unchanged as the noBkgnd argument of
		// getPageDrawables.
		boolean noBkgnd = delegate.drawPageBackground(this, book, pageIndex);
		String pageMarker = delegate.getPageMarker(this, book, pageIndex);
		Drawable[] drawables = book.getPageDrawables(pageIndex, noBkgnd, pageMarker, getSelections());
		drawDrawables(drawables);
	}
}
