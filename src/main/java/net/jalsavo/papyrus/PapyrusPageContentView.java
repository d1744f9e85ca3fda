/*
 * Renders one page of a book into an off-screen bitmap and copies that bitmap to the screen on
 * each draw. The book renderer calls back into the fillRect, drawText, drawImage and drawBorder
 * delegate methods, which forward to a PapyrusCanvas that refreshBackBuffer attaches to the
 * bitmap's canvas only for the length of a redraw. The bitmap exists only once the view has a
 * non-zero size, so setIndex redraws at once only if the buffer already exists; otherwise
 * onSizeChanged draws the page when it creates the buffer.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookRenderer;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Selection;

public class PapyrusPageContentView extends View implements BookRenderer.Delegate {
	private int mIndex;
	private PapyrusBook mBook;
	private Bitmap mBackBuffer;
	private Canvas mBackCanvas;
	private PapyrusCanvas mCanvas;
	private boolean mDirty; 
	private BookRenderer mBookRenderer;
	private PapyrusPageContentViewDataSource mDataSource;
	
	public PapyrusPageContentView(Context context) {
		this(context, null);
	}
		
	public PapyrusPageContentView(Context context, PapyrusPageContentViewDataSource dataSource) {
		super(context);

		mBook = null;
		mIndex = -1;
		mCanvas = new PapyrusCanvas();
		mDirty = true;
		mBookRenderer = null;
		mDataSource = dataSource;
	}

	public void setDataSource(PapyrusPageContentViewDataSource dataSource) {
		mDataSource = dataSource;
	}
	
	public void setBook(PapyrusBook book) {
		if (mBook != book) {
			mBook = book;
			// Marks the index as unset, so drawContent draws nothing and the next valid setIndex
			// always counts as a change, even to the page shown before.
			mIndex = Integer.MIN_VALUE;
			
			if (mBook != null) {
				mBookRenderer = new BookRenderer(this);
			} else {
				mBookRenderer = null;
			}
			
			invalidate();
		}

		return;
	}
	
	public PapyrusBook getBook() { return mBook; }    

	public void setIndex(int index) {
		if (mBook != null) {
			// The call is ignored when no book is set or the index is out of range (for example 5
			// in a 5-page book), and getIndex keeps returning the old page.
			if (index >= 0 && index < mBook.getNumberOfPages()) {
		 		if (index != mIndex) {
		 			mIndex = index;
		 			mDirty = true;

		 			if (mDirty && mBackCanvas != null) {
		 				refreshBackBuffer();
		 			}
		 		}
			}
		}
		
		return;
	}

	public void refreshBackBuffer() {
		if (mBackCanvas != null) {
	 		mCanvas.setCanvas(mBackCanvas);
	 		drawBackground();
	 		drawContent();
	 		mCanvas.setCanvas(null);
		}
	}
	
	public int getIndex() { return mIndex; }

	public void release() {
		if (mBackBuffer != null) {
			mBackBuffer.recycle();
			mBackBuffer = null;
		}

		mBackCanvas = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != oldw || h != oldh) {
			release();

			if (w != 0 && h != 0) {
				// RGB_565 stores two bytes per pixel with no alpha; drawBackground fills the whole
				// buffer white before any content is drawn. A zero width or height leaves no
				// buffer, and onDraw then draws nothing.
				mBackBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				mBackCanvas = new Canvas(mBackBuffer);
				refreshBackBuffer();
			}
		}
		
		return;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBackBuffer != null) {
			canvas.drawBitmap(mBackBuffer, 0, 0, null);
		}
	}

	protected void drawBackground() {
		mCanvas.fillRect(0, 0, getWidth(), getHeight(), 0xFFFFFFFF);
		return;
	}

	protected void drawContent() {
		if (mBook != null && mIndex >= 0) {
			assert mBookRenderer != null;
	
			Selection[] selections = getSelections();
			if (selections != null) {
				// Selections are read from the data source on each redraw and added to the
				// renderer before the page is drawn.
				for (Selection s : selections) {
					mBookRenderer.addSelection(s);
				}
			}
			
			mBookRenderer.drawPage(mBook.getImpl(), mIndex);
		}
		
		mDirty = false;

		return;
	}

	@Override
	public void fillRect(PageRenderer renderer, float x, float y, float w, float h, int color) {
		mCanvas.fillRect(x, y, w, h, color);
		return;
	}

	@Override
	public void drawText(PageRenderer renderer, float x, float y, float w, float h, String text,
			float offsetX, float offsetY, Font font, int color, String decoration) {
		mCanvas.drawText(x, y, w, h, text, offsetX, offsetY, font, color, decoration);
		return;
	}
	
	@Override
	public void drawImage(PageRenderer renderer, float x, float y, float w, float h, String path,
			String sizing, int capMask) {
		PapyrusImage image;

		// Images are loaded through the book by path; if a path yields no image, that image is
		// skipped and the rest of the page is still drawn.
		image = mBook.loadPageImage(path);
		
		if (image != null) {
			mCanvas.drawImage(x, y, w, h, image, sizing);
		}
		
		return;
	}

	@Override
	public void drawBorder(PageRenderer renderer, float x, float y, float w, float h,
			float[] width, int[] color, String[] style) {
		mCanvas.drawBorder(x, y, w, h, width, color, style);
		return;
	}

	/** 
	 * 사용자가 책 페이지에 CSS로 배경색을 넣지 않은 경우 기본 배경색을 바꾸고 싶으면 
	 * 이 메소드를 overriding해서 반환값을 true로 하고 배경색을 그린다.
	 */
	@Override
	public boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex) {
		return false;
	}

	/** 
	 * 페이지에 유저컨텐츠가 없어서 배경색이 그려지는 경우 배경색 대신 페이지에 표시할 스트링
	 */
	@Override
	public String getPageMarker(BookRenderer renderer, Book book, int pageIndex) {
		// With a cover, page 0 is the cover and gets no marker, and page 3 shows "3"; without a
		// cover, numbering starts at 1, so page 0 shows "1".
		return this.mBook.hasCover() ? (pageIndex == 0 ? "" : Integer.toString(pageIndex)) : Integer.toString(pageIndex + 1);
	}

	public Bitmap getBackBuffer() {
		return mBackBuffer;
	}

	public void clearSelection() {
		mBookRenderer.clearSelections();
		return;
	}
	
	protected Selection[] getSelections() {
		Selection[] s = null;
		
		if (mDataSource != null) {
			s = mDataSource.getSelections();
		}
		
		return s;
	}
}
