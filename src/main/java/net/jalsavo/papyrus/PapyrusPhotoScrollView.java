/*
 * Shows a photo scaled to the object's height inside a horizontal scroller, with an optional
 * caption below it. The constructor builds the child views, and layoutSubViews then sizes the
 * scroller, scales the photo, and records both the scroll limit and the scroller's rectangle in
 * parent coordinates. Touches reach the scroller only through onRelayedTouchEvent, which shifts
 * them into local coordinates and hands them to PhotoScrollView.onTouch. A drag that pushes past
 * either end of the photo drops focus, so the rest of that gesture is no longer relayed.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoScrollView extends PapyrusObjectView implements PapyrusTouchListener {
	
	/**
	 * Scroller bounds in the coordinates of relayed events: the object's x and y plus the
	 * scroller's width and height. Used both to hit-test down events and to shift events into
	 * local coordinates.
	 */
	private RectF mScrollViewRect;

	private PhotoScrollView mPhotoScrollView;

	private ImageView mPhotoView;
	/**
	 * Loaded image, kept so release can recycle its bitmap; null when no filename is set or
	 * loading fails.
	 */
	private PapyrusImage mPhoto;
		
	private BKCaptionView mCaptionView;

	/**
	 * Uses the same sizing as a plain photo object, so both take identical space for the same
	 * properties.
	 */
	public static Size getObjectSize(PapyrusObjectHelper objectHelper) {
		return PapyrusPhotoView.getObjectSize(objectHelper);
	}

	/**
	 * Scroller driven only through onTouch. mIsFocus tells the outer view whether to keep relaying
	 * the events of the current gesture.
	 */
	private class PhotoScrollView extends HorizontalScrollView {

		/**
		 * Start of the gesture. It is cleared on the first move past the 5-pixel slop, so the edge
		 * checks run once per gesture.
		 */
		private PointF mDownPoint;
		private boolean mIsFocus = false;
		/**
		 * Largest scroll offset: the photo width minus the object width, or 0 when the photo fits.
		 */
		private int mMaxScrollX;
		
		public PhotoScrollView(Context context) {
			super(context);
		}

		public boolean getIsFocused() {
			return mIsFocus;
		}
		
		public void setMaxScrollX(int maxX) {
			mMaxScrollX = maxX;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Returning false refuses normal touch dispatch; all input arrives through onTouch
			// instead.
			return false;
		}
		
		/**
		 * Feeds an event that is already in scroller-local coordinates to the scroller and reports
		 * whether it was consumed.
		 */
		public boolean onTouch(MotionEvent ev) {
			boolean result = false;
			
			float x = ev.getX();
			float y = ev.getY();
			
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				mDownPoint = new PointF(x, y);
				// The down event is passed on so the scroller can begin tracking the drag, but
				// false is still returned.
				super.onTouchEvent(ev);
				mIsFocus = true;
			}
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mIsFocus = false;
				mDownPoint = null;
				result = super.onTouchEvent(ev);
			}
			else if (action == MotionEvent.ACTION_MOVE && mDownPoint != null) {
				int scrollX = getScrollX();
				float dx = mDownPoint.x - x;
				// Moves under 5 pixels are claimed without scrolling, and the down point stays set
				// for the next move.
				if (Math.abs(dx) < 5)
					return true;
				
				mDownPoint = null;
				
				// dx is positive when the finger moves left. Example: at scrollX 0, a move from x
				// 100 to 120 gives dx -20, which would scroll past the left edge, so focus is
				// dropped and false returned. The same happens at mMaxScrollX for a leftward move.
				if (scrollX <= 0) {
					if (dx < 0) {
						mIsFocus = false;
						return result;
					}
				}
				else if (scrollX >= mMaxScrollX) {
					if (dx > 0) {
						mIsFocus = false;
						return result;
					}
				}
				
				// A move that can actually scroll keeps the gesture here and lets the scroller
				// handle it.
				mIsFocus = true;
				result = super.onTouchEvent(ev);
			}
			else {
				// Every move after the first, and any other action, goes straight to the scroller.
				result = super.onTouchEvent(ev);
			}
			return result;
		}
	}
	
	public PapyrusPhotoScrollView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		
		super(context, object, objectHelper);

		// The child views must exist before layoutSubViews configures them.
		initSubViews();
		
		layoutSubViews();		
	}

	private void initSubViews() {
		
		Context context = getContext();
		
		mPhotoScrollView = new PhotoScrollView(context);
		mPhotoScrollView.setHorizontalScrollBarEnabled(false);
		addView(mPhotoScrollView);

		mPhotoView = new ImageView(context);
		mPhotoView.setScaleType(ImageView.ScaleType.FIT_START);
		mPhotoScrollView.addView(mPhotoView);
		
		// The caption starts out covering the whole object and is moved to the bottom in
		// layoutSubViews once it has a height.
		mCaptionView = new BKCaptionView(context);
		Rect rect = getObject().getRect();
		mCaptionView.setRect(new Rect(0, 0, rect.width, rect.height));
		// A missing font asset only prints the error; the default caption typeface stays in place.
		try {
			mCaptionView.setTypface(PapyrusFontFactory.createTypefaceFromAsset("RixGoM.ttf"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		addView(mCaptionView);
	}
	
	private void layoutSubViews() {
		
		PropMap propMap = getObject().getProps();
		Rect rect = getObject().getRect();
		
		float captionHeight = 0;

		// The caption goes below the photo unless inner-caption is yes. In that case it gets no
		// height here and the scroller takes the full object height.
		if (propMap.get("inner-caption").equalsIgnoreCase("yes") == false) {
			captionHeight = propMap.getFloat("caption-height");
			
			String caption = propMap.get("caption");
			String subcaption = propMap.get("subcaption");
			float captionSize = propMap.getFloat("caption-size");
			float subcaptionSize = propMap.getFloat("subcaption-size");
			
			mCaptionView.setCaptionText(caption);
			mCaptionView.setCaptionTextSize(captionSize);
			mCaptionView.setSubcaptionText(subcaption);
			mCaptionView.setSubcaptionTextSize(subcaptionSize);
			mCaptionView.setCaptionFont(getTypeface(propMap.get("caption-font-family")));
			mCaptionView.setSubcaptionFont(getTypeface(propMap.get("subcaption-font-family")));
			mCaptionView.setCaptionTextColor(convertStringToColor(propMap.get("caption-color"), Color.BLACK));
			mCaptionView.setSubcaptionTextColor(convertStringToColor(propMap.get("subcaption-color"), Color.BLACK));
			mCaptionView.setBackgroundColor(convertStringToColor(propMap.get("caption-background-color"), Color.TRANSPARENT));

			// Uses the larger of the configured height and what the text needs. Example: with
			// object height 400 and caption 40, the caption starts at y 360, and 8 more pixels of
			// gap make the scroller 400 - 48 = 352 tall.
			captionHeight = Math.max(captionHeight, mCaptionView.getCaptionHeight());
			if (captionHeight > 0)
			{
				mCaptionView.setRect(new Rect(0, rect.height - captionHeight, rect.width, rect.height));
				captionHeight += 8;
			}
		}

		// Set the scroll view size.
		int width = (int)rect.width;
		int height = (int)(rect.height - captionHeight);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
		mPhotoScrollView.setLayoutParams(layoutParams);
		// Sized and positioned immediately, at construction time.
		mPhotoScrollView.layout(0, 0, width, height);

		mScrollViewRect = new RectF();
		mScrollViewRect.left = rect.x;
		mScrollViewRect.top = rect.y;
		mScrollViewRect.right = rect.x + width;
		mScrollViewRect.bottom = rect.y + height;
		
		
		String resourceName = propMap.get("filename");
		if (resourceName != null && resourceName.length() > 0) {
			
			mPhoto = mResourceLoader.loadImage(resourceName);
			if (mPhoto != null) {
				
				Drawable drawable = mPhoto.getBitmapDrawable();
				
				// Resize the photo view.
				width = height;
				// The photo is scaled to the scroller height, which width now holds. Example:
				// height 300 and a 600x400 image give scale 0.75 and width 450. A result narrower
				// than the object is widened to the object width.
				float scale = width / (float)drawable.getIntrinsicHeight();
				int drawableWidth = (int)(drawable.getIntrinsicWidth() * scale);
				int drawableHeight = width;
				if (drawableWidth < rect.width) {
					drawableWidth = (int)rect.width;
				}
				layoutParams = new ViewGroup.LayoutParams(drawableWidth, drawableHeight);
				mPhotoView.setLayoutParams(layoutParams);
				mPhotoView.layout(0, 0, drawableWidth, drawableHeight);
				
				mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mPhotoView.setImageDrawable(drawable);
				
				// With object width 320, the 450-pixel photo from the example above gives a scroll
				// limit of 130.
				if (drawableWidth > rect.width) {
					int maxScroll = (int)(drawableWidth - rect.width);
					mPhotoScrollView.setMaxScrollX(maxScroll);
				}
				else {
					mPhotoScrollView.setMaxScrollX(0);
				}
			}
		}
	}
	
	/**
	 * Returns null for a missing or empty family name.
	 */
	private Typeface getTypeface(String propValue) {
		Typeface result = null;
		if (propValue != null && propValue.length() > 0) {
			result = PapyrusFontFactory.createTypefaceFromAsset(propValue);
		}
		return result;
	}

	/**
	 * Null or empty strings give the default. Any other string goes to Color.parseColor, which
	 * throws on a format it does not recognise.
	 */
	private int convertStringToColor(String colorStr, int defaultColor) {
		int result = defaultColor;
		if (colorStr != null && colorStr.length() > 0) {
			result = Color.parseColor(colorStr);
		}
		return result;
	}

	/**
	 * Detaches the drawable before recycling, so the view no longer references the bitmap.
	 */
	@Override
	public void release() {
		mPhotoView.setImageDrawable(null);
		if (mPhoto != null) {
            Bitmap bmp = mPhoto.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
		}
	}
	
	//==============================================================================================
	// PapyrusTouchListener implementation
	//
	
	@Override
	public void onNotifyReloadProperty() {
		// Do nothing. This object does not support this event.
	}
		
	/**
	 * Events arrive in the parent's coordinates and are rewritten in place with setLocation, so
	 * the caller's event is changed. A down inside the scroller starts a gesture and is always
	 * claimed. Later events are forwarded only while the scroller holds focus, and the scroller's
	 * result decides whether they are claimed.
	 */
	@Override
	public boolean onRelayedTouchEvent(MotionEvent ev) {	
		boolean result = false;
		
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		if (action == MotionEvent.ACTION_DOWN && mScrollViewRect.contains(x, y)) {
			float localX = x - mScrollViewRect.left;
			float localY = y - mScrollViewRect.top;
			ev.setLocation(localX, localY);
			mPhotoScrollView.onTouch(ev);	
			result = true;
		}
		else if (mPhotoScrollView.getIsFocused() == true) {
			float localX = x - mScrollViewRect.left;
			float localY = y - mScrollViewRect.top;
			ev.setLocation(localX, localY);
			result = mPhotoScrollView.onTouch(ev);
		}
		
		return result;
	}
}
