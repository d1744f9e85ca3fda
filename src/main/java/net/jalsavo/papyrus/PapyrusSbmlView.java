/*
 * Compiles one markup file into a page and shows it at a fixed width. loadFile builds the page,
 * keeps its layout for onMeasure, and fills mObjectLayout with views that the factory makes for
 * the page's objects. onDraw renders the content through mRenderer, whose Delegate callbacks at
 * the end forward to mCanvas, and the child object layout draws over it. The rendering is cached
 * in a bitmap unless unuseBackBuffer was called; release frees the object views and the bitmap.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Style;

/**
 * Shows one page compiled from a markup file outside a book: its content drawn as
 * PapyrusPageContentView draws a book page, and its objects from the factory on top.
 */
public class PapyrusSbmlView extends ViewGroup implements PageRenderer.Delegate {
	private final PapyrusResourceLoader mResourceLoader;
	private final PapyrusObjectViewFactory mObjectViewFactory;
	private final PapyrusObjectLayout mObjectLayout;
	/**
	 * Bound to a real Canvas only while drawPage runs; the Delegate methods below draw through it.
	 */
	private final PapyrusCanvas mCanvas = new PapyrusCanvas();
	private final PageRenderer mRenderer = new PageRenderer(this);
	private Page mPage = null;
	private Page.Layout mPageLayout = new Page.Layout();
	/**
	 * Starts true; only unuseBackBuffer clears it, and nothing here sets it back.
	 */
	private boolean mUseBackBuffer = true;
	/**
	 * Holds the page rendered at the view's current size; onDraw copies it to the screen instead
	 * of running the renderer again.
	 */
	private Bitmap mBackBuffer = null;

	public PapyrusSbmlView(Context context, PapyrusResourceLoader resourceLoader) {
		this(context, resourceLoader, new PapyrusObjectViewFactory());
	}

	public PapyrusSbmlView(Context context, PapyrusResourceLoader resourceLoader, PapyrusObjectViewFactory objectViewFactory) {
		super(context);
		mResourceLoader = resourceLoader;
		mObjectViewFactory = objectViewFactory;
		mObjectLayout = new PapyrusObjectLayout(context);
		addView(mObjectLayout);
		// A ViewGroup skips onDraw unless this flag is cleared, and the page content is drawn
		// there.
		setWillNotDraw(false);
	}

	/**
	 * Compiles the file at the given width, growing the page to its content, and creates its
	 * object views. On failure the view stays empty with an empty layout.
	 */
	public void loadFile(String fileName, float width) {
		PapyrusFontFactory fontFactory = PapyrusFontFactory.getInstance();
		PapyrusCompiler compiler = new PapyrusCompiler(getContext(), fontFactory, mResourceLoader);
		PageCompileParams params = new PageCompileParams();
		params.layout.width = width;
		params.files.add(fileName);

		// Old object views and the cached rendering go before compiling, so a failed compile
		// leaves nothing of the previous file.
		mObjectLayout.removeAllObjectViews();
		releaseBackBuffer();
		mPage = compiler.compilePage(params);
		if (mPage == null) {
			// A fresh layout rather than the previous file's, so getPageLayout and onMeasure no
			// longer report the old size.
			mPageLayout = new Page.Layout();
			return;
		}
		mPageLayout = mPage.getLayout();

		net.jalsavo.papyrus.sbml.Object[] objects = mPage.getObjects();
		// One adapter and helper serve every object: the adapter points at each object only while
		// its view is created, and is cleared after.
		PapyrusObjectHelperAdapter objectHelperAdapter = new PapyrusObjectHelperAdapter(mPageLayout, fontFactory, mResourceLoader);
		PapyrusObjectHelper objectHelper = new PapyrusObjectHelper(objectHelperAdapter);
		for (net.jalsavo.papyrus.sbml.Object object : objects) {
			objectHelperAdapter.reset(object);
			PapyrusObjectView objectView = mObjectViewFactory.createObjectView(object, objectHelper);
			objectHelperAdapter.reset(null);
			if (objectView != null) {
				mObjectLayout.addObjectView(objectView);
			}
		}
		// The page size has changed, so onMeasure must run again; the bitmap was already released
		// above, so the next onDraw renders the new page.
		requestLayout();
		invalidate();
	}

	public Page.Layout getPageLayout() {
		return mPageLayout;
	}

	/**
	 * Draws straight to the screen's canvas instead of keeping an offscreen copy.
	 */
	public void unuseBackBuffer() {
		mUseBackBuffer = false;
		releaseBackBuffer();
	}

	public void release() {
		for (PapyrusObjectView objectView : mObjectLayout.getObjectViews()) {
			objectView.release();
		}
		mObjectLayout.removeAllViews();
		releaseBackBuffer();
	}

	public PapyrusObjectViewFactory getObjectViewFactory() {
		return mObjectViewFactory;
	}

	public int getObjectChildCount() {
		return mObjectLayout.getObjectViews().size();
	}

	public View getObjectChildAt(int index) {
		return mObjectLayout.getObjectViews().get(index);
	}

	private void releaseBackBuffer() {
		if (mBackBuffer != null) {
			mBackBuffer.recycle();
			mBackBuffer = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The page's size, rounded up, is the wanted size; an EXACTLY spec, such as
		// PapyrusSbmlScrollView gives, overrides it. A page 320.4 wide asks for 321 under
		// UNSPECIFIED.
		int width = resolveSize((int)Math.ceil(mPageLayout.width), widthMeasureSpec);
		int height = resolveSize((int)Math.ceil(mPageLayout.height), heightMeasureSpec);
		setMeasuredDimension(width, height);
		mObjectLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mObjectLayout.layout(0, 0, right - left, bottom - top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Bitmap.createBitmap rejects a zero width or height, and there is nothing to show before
		// a page is loaded.
		if (mPage == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (!mUseBackBuffer) {
			drawPage(canvas);
			return;
		}
		// The renderer runs only when the bitmap is missing or the size changed: a 320x900 buffer
		// under a view resized to 320x1000 is released and redrawn, while plain invalidations
		// reuse it.
		if (mBackBuffer == null || mBackBuffer.getWidth() != getWidth() || mBackBuffer.getHeight() != getHeight()) {
			releaseBackBuffer();
			mBackBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			drawPage(new Canvas(mBackBuffer));
		}
		canvas.drawBitmap(mBackBuffer, 0, 0, null);
	}

	private void drawPage(Canvas canvas) {
		mCanvas.setCanvas(canvas);
		mRenderer.draw(mPage);
		mCanvas.setCanvas(null);
	}

	/**
	 * Touches go to the object views first; a tap that no object takes and that lands on text
	 * inside a link is reported to the object event listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mObjectLayout.onRelayedTouchEvent(event)) {
			return true;
		}
		if (mPage == null) {
			return false;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Claiming the down keeps the rest of the gesture coming under normal dispatch, so the up
		// can be checked for a link.
		if (action == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (action == MotionEvent.ACTION_UP) {
			// The lift point is in this view's coordinates, which are the page's;
			// PapyrusSbmlScrollView adds its scroll offset before relaying.
			Style style = mPage.queryStyleForProperty("href", event.getX(), event.getY(), 0);
			if (style != null && mObjectViewFactory.mObjectEventListener != null) {
				mObjectViewFactory.mObjectEventListener.linkClick(this, style.getProperty("href"));
				return true;
			}
		}
		return false;
	}

	@Override
	public void drawText(PageRenderer renderer, float x, float y, float width, float height, String text,
			float offsetX, float offsetY, Font font, int color, String style) {
		mCanvas.drawText(x, y, width, height, text, offsetX, offsetY, font, color, style);
	}

	@Override
	public void drawImage(PageRenderer renderer, float x, float y, float width, float height, String fileName,
			String method, int capMask) {
		PapyrusImage image = mResourceLoader.loadImage(fileName);
		if (image != null) {
			mCanvas.drawImage(x, y, width, height, image, method);
		}
	}

	@Override
	public void fillRect(PageRenderer renderer, float x, float y, float width, float height, int color) {
		mCanvas.fillRect(x, y, width, height, color);
	}

	@Override
	public void drawBorder(PageRenderer renderer, float x, float y, float width, float height,
			float[] lineWidth, int[] lineColor, String[] lineStyle) {
		mCanvas.drawBorder(x, y, width, height, lineWidth, lineColor, lineStyle);
	}
}
