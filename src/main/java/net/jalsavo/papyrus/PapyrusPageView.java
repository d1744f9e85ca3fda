/*
 * Shows one book page as two stacked children: a content view that draws the page into a bitmap,
 * and an object layout above it that holds a view for each object on that page. Changing the index
 * redraws the page and rebuilds the object views through the book's factory. Lifecycle, lookup and
 * touch calls pass through to the object views.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.sbml.Page;

public class PapyrusPageView extends ViewGroup implements PapyrusTouchListener {
	private final PapyrusPageContentView mContentView;
	private final PapyrusObjectLayout mObjectLayout;
	
	public PapyrusPageView(Context context) {
		this(context, null);
	}
	
	public PapyrusPageView(Context context, PapyrusPageContentViewDataSource dataSource) {
		super(context);
		
		mContentView = new PapyrusPageContentView(context, dataSource);
		mObjectLayout = new PapyrusObjectLayout(context);
		
		// The object layout is added after the content view, so it is drawn above it.
		addView(mContentView);
		addView(mObjectLayout);
	}
	
	public void setPageContentViewDataSource(PapyrusPageContentViewDataSource dataSource) {
		mContentView.setDataSource(dataSource);
	}

	public void setBook(PapyrusBook book) {
		mContentView.setBook(book);
	}

	public PapyrusBook getBook() {
		return mContentView.getBook();
	}
	
	public void setIndex(int index, boolean forcelyReloadObjects) {
		long t0, t1;
		
		t0 = System.currentTimeMillis();

		int oldIndex = getIndex();
		mContentView.setIndex(index);
		
		// The content view may ignore the new index, so the comparison uses the index it actually
		// kept; asking for page 9 of a 5-page book keeps the current objects unless a reload is
		// forced.
		if (forcelyReloadObjects || oldIndex != getIndex()) {
			Page page = getBook().getImpl().getPageAt(getIndex());
			assert page != null;

			PapyrusObjectViewFactory objectViewFactory = getBook().getObjectViewFactory();

			// Old object views are removed before new ones are made, so a forced reload of the
			// same page rebuilds every object.
			mObjectLayout.removeAllObjectViews();
			
			net.jalsavo.papyrus.sbml.Object[] objects = page.getObjects();
			
			if (objects.length > 0) {
				// One adapter and helper are shared by all objects on the page; reset binds the
				// adapter to objects[i] only while that object's view is created, then clears it.
				PapyrusObjectHelperAdapter objectHelperAdapter = new PapyrusObjectHelperAdapter(page.getLayout(), getBook().getFontFactory(), getBook().getResourceLoader());
				PapyrusObjectHelper objectHelper = new PapyrusObjectHelper(objectHelperAdapter);
				PapyrusObjectView objectView;
				
				for (int i = 0; i < objects.length; ++i) {
					objectHelperAdapter.reset(objects[i]);
					objectView = objectViewFactory.createObjectView(objects[i], objectHelper);
					objectHelperAdapter.reset(null);
					
					if (objectView != null) {
						mObjectLayout.addObjectView(objectView);
					}
				}
			}
		}

		t1 = System.currentTimeMillis();
		
		// Logs how long the switch took, object creation included.
		Log.d("Jalsavo", String.format("setIndex : %dms", (int) (t1 - t0)));
		
		return;
	}

	public void setIndex(int index) {
		setIndex(index, false);
		return;
	}

	public int getIndex() { return mContentView.getIndex(); }

	public void release() {
		if (mContentView != null) {
			mContentView.release();
		}

		if (mObjectLayout != null) {
			// Each object view is released before the views are removed from the layout.
			for (PapyrusObjectView objectView : mObjectLayout.getObjectViews()) {
				objectView.release();
			}
			mObjectLayout.removeAllViews();
		}

		return;
	}

	public void pause() {
		if (mObjectLayout != null) {
			for (PapyrusObjectView objectView : mObjectLayout.getObjectViews()) {
				objectView.pause();
			}
		}
		
		return;
	}

	public void resume() {
		if (mObjectLayout != null) {
			for (PapyrusObjectView objectView : mObjectLayout.getObjectViews()) {
				objectView.resume();
			}
		}
		
		return;
	}

	public PapyrusObjectView getObjectViewByID(String id) {
		if (mObjectLayout != null) {
			for (PapyrusObjectView objectView : mObjectLayout.getObjectViews()) {
				String objectID = objectView.getID();
				// Case-insensitive, first match in layout order; views without an id never match,
				// and neither does a null id.
				if (objectID != null && objectID.equalsIgnoreCase(id)) {
					return objectView;
				}
			}
		}
		
		return null;
	}
	
	public Bitmap getBackBuffer() {
		return mContentView.getBackBuffer();
	}
	
	public void refreshContentView() {
		mContentView.refreshBackBuffer();
	}
	
	public void clearSelection() {
		mContentView.clearSelection();
		return;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Both children get the full page area, the same size as the content bitmap.
		mContentView.layout(0, 0, right - left, bottom - top);
		mObjectLayout.layout(0, 0, right - left, bottom - top);		
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	    for (int i = 0; i < getChildCount(); ++i) {
	        View child = getChildAt(i);
	        if (child.getVisibility() != GONE) {
	        	measureChild(child, widthMeasureSpec, heightMeasureSpec);
	        }
	    }
	}

	@Override
	public boolean onRelayedTouchEvent(MotionEvent e) {
		// Relayed touches go only to the object layout; the content view never receives them.
		return (mObjectLayout.onRelayedTouchEvent(e));
	}

	@Override
	public void onNotifyReloadProperty() {
		mObjectLayout.onNotifyReloadProperty();
	}
}
