/*
 * A button view tied to a book object that draws one of three images (normal, focused, selected)
 * and reports a completed tap to a Delegate. Touch events arrive through onRelayedTouchEvent and
 * drive a focus flag. That flag and the view's selected state pick the image in onDraw. release
 * recycles the three image bitmaps and drops them, after which onDraw falls back to a transparent
 * fill.
 */
package net.jalsavo.man.sample.galaxys4.book;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusTouchListener;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressLint("ViewConstructor")
public class ContentsTabButton extends PapyrusObjectView implements PapyrusTouchListener {
	private PapyrusImage mDefault;
	private PapyrusImage mSelected;
	private PapyrusImage mFocused;
	private Delegate mOnDelegate = null;

	protected boolean mIsFocus = false;
	/**
	 * The object's rectangle grown by touchW on every side. For example, x=100, y=50, width=80 and
	 * height=40 give left 90, right 190, top 40 and bottom 100.
	 */
	private RectF mFocusRect;
	
    public static interface Delegate {
		public void onItemClicked(net.jalsavo.papyrus.sbml.Object object);
	}
    
    public ContentsTabButton(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
		// Turns off the skip-drawing flag so that onDraw is called for this view.
		setWillNotDraw(false);
		
		float touchW = 10f;
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
		mFocusRect = new RectF();
		mFocusRect.left = rect.x - touchW;
		mFocusRect.right = mFocusRect.left + rect.width + (touchW * 2);
		mFocusRect.top = rect.y - touchW;
		mFocusRect.bottom = mFocusRect.top + rect.height + (touchW * 2);
		
		// Runs after the super constructor, because image loading uses the resource loader from
		// the base class.
		setObjectProperty();
	}
    
    public void setOnDelegate(Delegate delegate) {
    	mOnDelegate = delegate;
    }
    

	/**
	 * 오브젝트 사이즈 제공 함수
	 * @param type 오브젝트 타입
	 * @param objectHelper 전자책 얻어내기위한 헬퍼 클래스
	 * @return {@link Size} 오브젝트 사이즈
	 */
	@SuppressWarnings("unused")
	public static Size getObjectSize(String type, PapyrusObjectHelper objectHelper) {
		// The type argument is ignored; the size comes from the image named by the "image"
		// property.
		String image = objectHelper.getProperty("image");
		Size size = objectHelper.getImageSize(image);
		
		return size;
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	Rect rect = getObject().getRect();
    	// Uses the object's own width and height and ignores the parent's measure specs.
    	setMeasuredDimension((int) rect.width, (int) rect.height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	PapyrusImage bgImage = mDefault;
    	
    	// The selected state takes priority over focus, and the normal image is used when neither
    	// applies.
    	if(isSelected()) {
    		bgImage = mSelected;
    	} else if(mIsFocus) {
    		bgImage = mFocused;
    	}
 
    	// A chosen image that failed to load, or that release has cleared, gives a transparent
    	// fill instead.
    	if (bgImage == null) {
    		canvas.drawColor(Color.TRANSPARENT);
    		return;
    	}
    	
    	Rect displayRect = getObject().getRect();

    	Drawable bg = bgImage.getBitmapDrawable();
    	// Stretches the image to the object's full size, regardless of its own pixel size.
    	bg.setBounds(0, 0, (int) displayRect.width, (int) displayRect.height);
    	bg.draw(canvas);
    }
    
    private void setObjectProperty() {
		PropMap props = getObject().getProps();

		// If one load throws, the images after it stay null, and onDraw handles those as
		// transparent.
		try {
			mDefault = mResourceLoader.loadImage(props.get("normal-image"));
			mFocused = mResourceLoader.loadImage(props.get("focused-image"));
			mSelected = mResourceLoader.loadImage(props.get("selected-image"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private boolean handleTouchEvent(MotionEvent event) {
		boolean used = true;
		int action = event.getAction();
		
		float x = event.getX();
		float y = event.getY();
		
		// Focus can only start on a down event inside the enlarged rectangle; later events in the
		// gesture are handled only while focus holds.
		if (action == MotionEvent.ACTION_DOWN) {
			if (mFocusRect.contains(x, y)) {
				mIsFocus = true;
			}
		}

		if (mIsFocus) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging outside the rectangle drops focus, so lifting the finger afterwards
				// does not click.
				if (!mFocusRect.contains(x, y)) {
					mIsFocus = false;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A click needs the finger lifted inside the rectangle while the view is enabled;
				// focus is cleared either way.
				if (mFocusRect.contains(x, y) && isEnabled()) {
					onClick();
				}

				mIsFocus = false;
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsFocus = false;
				invalidate();
				break;
			}
		} else {
			// An unfocused view reports the event as unused.
			used = false;
		}
		
    	return used;
    }
    
    @Override
    public boolean onRelayedTouchEvent(MotionEvent event) {
    	return handleTouchEvent(event);
    }
    
    protected void onClick() {
    	if ( mOnDelegate != null ) {
    		mOnDelegate.onItemClicked(getObject());
    	}
    }
    
	@Override
	public void release() {
		// Each image's bitmap is recycled and its field cleared.
		PapyrusImage papyrusImage = null;
		Bitmap bitmap = null;
				
		if (mDefault != null) {
			papyrusImage = mDefault;
			bitmap = papyrusImage.getBitmap();
			
			if (bitmap != null) {
				bitmap.recycle();
			}
			
			mDefault = null;
		}
		
		if (mSelected != null) {
			papyrusImage = mSelected;
			bitmap = papyrusImage.getBitmap();
			
			if (bitmap != null) {
				bitmap.recycle();
			}
			mSelected = null;
		}
		
		if (mFocused != null) {
			papyrusImage = mFocused;
			bitmap = papyrusImage.getBitmap();
			
			if (bitmap != null) {
				bitmap.recycle();
			}
			mFocused = null;
		}
	}

	@Override
	public void onNotifyReloadProperty() {	
	}
}
