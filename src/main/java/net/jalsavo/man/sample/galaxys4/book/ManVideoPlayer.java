/*
 * Shows a movie object as its thumbnail image with a play button centered on top. Touch events
 * arrive through onRelayedTouchEvent and set a focus flag when a down event lands inside an
 * enlarged focus rectangle. A tap that ends inside that rectangle calls onClick, which hands the
 * object to the base class's event listener. release detaches both drawables and recycles the
 * thumbnail bitmap.
 */
package net.jalsavo.man.sample.galaxys4.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.man.sample.galaxys4.R;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusTouchListener;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;

public class ManVideoPlayer extends PapyrusObjectView implements PapyrusTouchListener {
	private PapyrusImage mThumbImage;
	private Drawable mPlayDrawable;
	private View mPlayBtn;

	protected boolean mIsFocus = false;
	/**
	 * The object's rectangle grown by touchW on each side, the same way ContentsTabButton builds
	 * its rectangle.
	 */
	private RectF mFocusRect;
	
	public ManVideoPlayer(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
		setWillNotDraw(false);
		
		float touchW = 10f;
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
		mFocusRect = new RectF();
		mFocusRect.left = rect.x - touchW;
		mFocusRect.right = mFocusRect.left + rect.width + (touchW * 2);
		mFocusRect.top = rect.y - touchW;
		mFocusRect.bottom = mFocusRect.top + rect.height + (touchW * 2);
		
		setObjectProperty();
	}
	
	private void setObjectProperty() {
		net.jalsavo.papyrus.sbml.Object object = getObject();
		PropMap props = object.getProps();
		
		mPlayDrawable = getContext().getResources().getDrawable(R.drawable.movie_thumb_play_btn);

		String thumbFileName = props.get("thumb");
		// The thumbnail name comes from the "thumb" property.
		mThumbImage = mResourceLoader.loadImage(thumbFileName);
		// A thumbnail that cannot be loaded leaves the object without a background.
		if (mThumbImage != null)
			setBackgroundDrawable(mThumbImage.getBitmapDrawable());
		
		mPlayBtn = new View(getContext());
		Resources res = getContext().getResources();
		int btnW = res.getDimensionPixelSize(R.dimen.object_play_btn_width);
		int btnH = res.getDimensionPixelSize(R.dimen.object_play_btn_height);
		mPlayBtn.setLayoutParams(new ViewGroup.LayoutParams(btnW, btnH));
		mPlayBtn.setBackgroundDrawable(mPlayDrawable);
		
		net.jalsavo.papyrus.sbml.Rect rect = object.getRect();
		// Centers the button; for example, width 400 and a 100-pixel button give btnX 150. Width
		// is a float, so the cast comes before the integer division.
		int btnX = ((int) (rect.width - btnW)) / 2;
		int btnY = ((int) (rect.height - btnH)) / 2;
		
		addView(mPlayBtn);
		// Places the button directly after adding it, at the computed center.
		mPlayBtn.layout(btnX, btnY, btnX + btnW, btnY + btnH);
	}
	
	
	@Override
	public void release() {
		super.release();
		
		// Both backgrounds are cleared before the thumbnail bitmap is recycled, so nothing draws
		// it afterwards.
		setBackgroundDrawable(null);
		mPlayBtn.setBackgroundDrawable(null);
		
		if (mThumbImage != null && mThumbImage.getBitmap() != null) {
			mThumbImage.getBitmap().recycle();
		}
		
		if (mPlayDrawable != null) {
			// Detaches the play drawable's callback from the view before the reference is dropped.
			mPlayDrawable.setCallback(null);
		}
		
		mThumbImage = null;
		mPlayDrawable = null;
	}
	
    @Override
    public boolean onRelayedTouchEvent(MotionEvent event) {
		boolean used = true;
		int action = event.getAction();
		
		float x = event.getX();
		float y = event.getY();
		
		// Focus starts only on a down event inside the rectangle; moving out cancels it, and
		// lifting inside while enabled clicks.
		if(action == MotionEvent.ACTION_DOWN) {
			if(mFocusRect.contains(x, y)) {
				mIsFocus = true;
			}
		}

		if(mIsFocus) {
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if(!mFocusRect.contains(x, y)) {
					mIsFocus = false;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if(mFocusRect.contains(x, y) && isEnabled()) {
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
    
    protected void onClick() {
    	if ( mObjectEventListener != null ) {
    		// Passes this view and its object to the listener, if one is set.
    		mObjectEventListener.setAction(this, getObject());
    	}
    }
    
	@Override
	public void onNotifyReloadProperty() {	
	}
}
