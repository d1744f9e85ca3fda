/*
 * Shows a series of photos as swipeable pages with a row of page dots under them. Values of the
 * properties photo-1, photo-2 and so on are read until the first empty one, and each is split on
 * ";;" into filename, caption and subcaption. Each photo becomes a child photo view; all of them
 * share one pager rect and one caption height. Touches arrive through onRelayedTouchEvent, are
 * gated by the focus rect and are passed to PhotoPager.onTouch. The indicator listens to the
 * pager's page changes to highlight the current dot.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressLint("ViewConstructor")
public class PapyrusMultiPhotoView extends PapyrusObjectView implements PapyrusTouchListener {

	protected PhotoPager mPager;
	protected PagerIndicator mPagerIndicator;
	protected ArrayList<PapyrusPhotoView> mPhotoViews;

	/**
	 * The object's rect with the indicator's height taken off the bottom; every photo child is
	 * built with this same instance.
	 */
	protected net.jalsavo.papyrus.sbml.Rect mPagerRect;
	/**
	 * Holds the object's rect exactly as given, so relayed touch coordinates are compared in that
	 * same space.
	 */
	protected RectF mFocusRect;
	/**
	 * True from an ACTION_DOWN inside mFocusRect until ACTION_UP, or until the pager declines an
	 * event.
	 */
	protected boolean mOnFocus = false;

	/**
	 * The adapter returns this for every page; 1.0 makes each page as wide as the pager.
	 */
	protected float pageWidthRatio = 1.0f;

	public PapyrusMultiPhotoView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper helper) {
		super(context, object, helper);
		initialize();
	}

	/**
	 * Width and height are taken separately as the maximum over the first image of each photo. For
	 * example, images of 400x300 and 320x480 give 400x480. With outer captions 40 high, the height
	 * becomes 480+8+40+28 = 556.
	 */
	public static Size getObjectSize(PapyrusObjectHelper helper) {
		Size size = new Size(0.0f, 0.0f);

		final String PHOTO_NAME_FORMAT = "photo-%d";

		for(int i = 1; ; i++)
		{
			String propName = String.format(PHOTO_NAME_FORMAT, i);
			String propValue = helper.getProperty(propName);
			// A gap in the numbering ends the list: if photo-2 is empty, photo-3 is never read.
			if( 0 >= propValue.length() ) break;

			String[] xPhotos = propValue.split(";;");
			if( xPhotos.length > 0 ) {
				Size imageSize = helper.getImageSize(xPhotos[0].trim());
				if( imageSize != null ) {
					size.width = Math.max(size.width, imageSize.width);
					size.height = Math.max(size.height, imageSize.height);
				}
			}
		}

		// Reserve room below the photos when the caption is not drawn inside them.
		if( !helper.getProperty("inner-caption").equalsIgnoreCase("yes") ) {
			float captionHeight = helper.resolvePropertyLength("caption-height");
			// A caption-height of zero means the caption is measured at the widest photo's width.
			if( captionHeight == 0.0f ) {
				String caption = helper.getProperty("caption");
				String subcaption = helper.getProperty("subcaption");
				captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, caption, subcaption, helper);
			}
			if( captionHeight > 0.0f ) {
				size.height += 8.0f;
				size.height += captionHeight;
			}
			// These 28 are added whenever captions are outside, even when the caption height is
			// zero.
			size.height += 28.0f;
		}
		return size;
	}

	/**
	 * Order matters: the indicator must exist before mPagerRect is shortened by its height, and
	 * setObjectProperty uses both.
	 */
	private void initialize() {
		Rect objectRect =  getObject().getRect();
		mFocusRect = new RectF(objectRect.x, objectRect.y,
				objectRect.x + objectRect.width, objectRect.y + objectRect.height);

		mPager = new PhotoPager(getContext());
		addView(mPager);

		mPagerIndicator = new PagerIndicator(getContext());
		mPagerIndicator.setBackgroundColor(Color.TRANSPARENT);
		addView(mPagerIndicator);

		mPagerRect = new net.jalsavo.papyrus.sbml.Rect(objectRect.x, objectRect.y, objectRect.width, objectRect.height);
		mPagerRect.height -= mPagerIndicator.getIndicatorHeight();
		setObjectProperty();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		super.onLayout(changed, l, t, r, b);
		// The pager always fills the top-left mPagerRect area. The indicator is positioned once,
		// in setObjectProperty, and is not laid out again here.
		mPager.measure(MeasureSpec.makeMeasureSpec((int)mPagerRect.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)mPagerRect.height, MeasureSpec.EXACTLY));
		mPager.layout(0, 0, (int)mPagerRect.width, (int)mPagerRect.height);
	}

	@Override
	public void release() {
		super.release();
		// Photo children are released after the base release; they are owned through mPhotoViews,
		// not through the pager.
		int count = mPhotoViews.size();
		for (int i = 0; i < count; i++) {
			PapyrusPhotoView photoView = mPhotoViews.get(i);
			photoView.release();
		}
	}

	protected void setObjectProperty()
	{
		mPhotoViews = new ArrayList<PapyrusPhotoView>();

		final String PHOTO_NAME_FORMAT = "photo-%d";

		PropMap props = getObject().getProps();
		Rect rect =  getObject().getRect();
		// Places the dot strip directly below the pager, from the pager's height down to pager
		// height plus indicator height.
		mPagerIndicator.layout(0, (int)mPagerRect.height, (int)mPagerRect.width, (int)(mPagerRect.height+mPagerIndicator.getIndicatorHeight()));

		ArrayList<String[]> arrPhoto = new ArrayList<String[]>();

		float phtCaptionSize  = props.getFloat("caption-size"   );
		float phtSubCaptionSize = props.getFloat("subcaption-size");

		for(int i = 1; ; i++)
		{
			String propName = String.format(PHOTO_NAME_FORMAT, i);
			// A missing key comes back as "", which ends the loop.
			String propValue =  getDataFromProp(props, propName);
			if( 0 >= propValue.length() ) break;
			arrPhoto.add(propValue.split(";;"));
		}

		// 내부 캡션을 사용하지 않는 경우 가장 긴 캡션에 맞도록 조정해야 한다.
		float phtCaptionHeight = 0.0f;
		boolean isInnerCaption = props.get("inner-caption").equalsIgnoreCase("yes");

		if( !isInnerCaption ) {
			for(int j = 0; j < arrPhoto.size(); j++) {
				String[] xPhotos = arrPhoto.get(j);

				// A photo with only a filename adds no caption height.
				if( xPhotos.length > 1 ) {
					String phtCaption = "";
					String phtSubCaption = "";
					// Only segments 1 and 2 are used, trimmed; any further ";;" segments are
					// ignored.
					for(int i = 1; i < xPhotos.length; i++) {
						if( 1 == i )
							phtCaption = xPhotos[1].trim();
						else if( 2 == i)
							phtSubCaption = xPhotos[2].trim();
					}

					// Measured at the full object size, not at the shorter pager rect.
					float phtCaptionHeightTemp = getCaptionHeight(new Size(rect.width, rect.height), phtCaption, phtCaptionSize, phtSubCaption, phtSubCaptionSize);
					// The largest height wins, so every page gets the same caption area. Heights
					// of 20 and 35 give 35 for all pages.
					phtCaptionHeight = Math.max(phtCaptionHeight, phtCaptionHeightTemp);
				}
			}
		}

		for(int j = 0; j < arrPhoto.size(); j++) {
			PropMap photoProps = new PropMap();
			String[] xPhotos = arrPhoto.get(j);

			// Values are stored as split, untrimmed, unlike the trimmed ones used for measuring.
			for(int i = 0; i < xPhotos.length; i++) {
				if( 0 == i )
					photoProps.put("filename", xPhotos[0]);
				else if( 1 == i)
					photoProps.put("caption", xPhotos[1]);
				else if( 2 == i)
					photoProps.put("subcaption", xPhotos[2]);
			}
			photoProps.put("caption-size", Float.toString(phtCaptionSize));
			photoProps.put("subcaption-size", Float.toString(phtSubCaptionSize));
			// This stays 0.0 for inner captions or when no photo has a caption.
			photoProps.put("caption-height", Float.toString(phtCaptionHeight));

			net.jalsavo.papyrus.sbml.Object obj = new net.jalsavo.papyrus.sbml.Object("photo", mPagerRect, null, photoProps);
			PapyrusPhotoView photoView = new PapyrusPhotoView(getContext(), obj, mObjectHelper);
			mPhotoViews.add(photoView);
		}

		// With no photos the pager gets no adapter and the indicator is never connected.
		if( arrPhoto.size() > 0 ) {
			mPager.setAdapter(new PhotoPageAdapter());
			mPagerIndicator.setViewPager(mPager);
		}
	}

	/**
	 * Builds a temporary caption view only to ask it for the height that the text needs at the
	 * given width.
	 */
	private float getCaptionHeight(Size panelPhotoSize, String caption, float captionFontSize,
			String subCaption, float subCaptionFontSize) {
		BKCaptionView captionView = new BKCaptionView(getContext());
		captionView.setRect(new Rect(0.0f, 0.0f, panelPhotoSize.width, panelPhotoSize.height));
		captionView.setCaptionText(caption);
		captionView.setCaptionTextSize(captionFontSize);
		captionView.setSubcaptionText(subCaption);
		captionView.setSubcaptionTextSize(subCaptionFontSize);
		return captionView.getCaptionHeight();
	}

	protected String getDataFromProp(final PropMap props, final String propName){
		String propValue = props.get(propName);

		if(propValue == null){
			return "";
		}

		return propValue;
	}
	
	/**
	 * If the pager declines a focused event, focus drops but that event still returns true; later
	 * events return false until the next down inside the rect. ACTION_UP is still delivered to the
	 * pager before focus ends.
	 */
	@Override
	public boolean onRelayedTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(mFocusRect.contains(event.getX(), event.getY())){
				mOnFocus = true;
			}
		}
		
		if(mOnFocus){
			if(MotionEvent.ACTION_UP == event.getAction()){
				mOnFocus = false;
			}

			if( !mPager.onTouch(event))
			{
				mOnFocus = false;
			}
		}
		else{
			return false;
		}
		return true;
	}

	/**
	 * Draws one dot per photo, centred horizontally, with the current page in dark grey.
	 */
	protected class PagerIndicator extends View implements ViewPager.OnPageChangeListener {

		private float density;

		private int radius;
		private int verticalPadding;
		private int horizontalPadding;

		private int currentPage;
		private int scrollState;

		private Paint paint;

		/**
		 * Rounds to the nearest pixel: 3 dp at density 1.5 gives (int)(4.5+0.5) = 5.
		 */
		private int getPixelFromDP(int dp){
			return (int)(dp * density + 0.5f);
		}

		public int getIndicatorHeight(){
			// At density 2.0, radius 6 and vertical padding (int)4.5 = 4 give 6*2+4*2 = 20 pixels.
			return radius*2+verticalPadding*2;
		}

		public PagerIndicator(Context context) {
			super(context);
			setWillNotDraw(true);
			density = getResources().getDisplayMetrics().density;

			radius = getPixelFromDP(3);
			verticalPadding = getPixelFromDP(2);
			horizontalPadding = getPixelFromDP(5);

			paint = new Paint();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int itemLength = mPhotoViews.size();
			// For 3 photos with radius 6 and spacing 10: 36+20 = 56 wide. The first centre is at
			// (width-56)/2+6.
			int indicatorWidth = (radius*itemLength*2) + (horizontalPadding*(itemLength-1));

			int indicatorX = (this.getWidth()-indicatorWidth) / 2 + radius;

			for (int i = 0; i < itemLength; i++) {
				paint.setColor(currentPage == i ? Color.DKGRAY : Color.GRAY);
				canvas.drawCircle(indicatorX, verticalPadding+radius, radius, paint);
				indicatorX += (radius+radius)+horizontalPadding;
			}
		}

		public void setViewPager(ViewPager pager) {
			pager.setOnPageChangeListener(this);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Follows the page at the left edge while scrolling, so the highlight moves during a
			// drag.
			currentPage = position;
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			// Selection is only applied when no scroll is in progress; during scrolls
			// onPageScrolled already tracks the page.
			if (scrollState == PhotoPager.SCROLL_STATE_IDLE) {
				currentPage = position;
				invalidate();
			}
		}
	}

	/**
	 * Serves the prebuilt photo views as pages instead of creating new ones.
	 */
	protected class PhotoPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPhotoViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PapyrusPhotoView photoView = mPhotoViews.get(position);
			net.jalsavo.papyrus.sbml.Rect rect = photoView.getObject().getRect();

			// Page 2 of 400-wide photos starts at x = 800.
			int startX = (int)(rect.width * position);
			photoView.layout(startX, 0, (int) (startX + rect.width), (int) rect.height);

			((ViewPager)container).addView(photoView, 0);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public float getPageWidth(int position) {
			return pageWidthRatio;
		}
	}

	/**
	 * Never takes touches through normal dispatch; it only reacts to events given to onTouch by
	 * the enclosing view.
	 */
	protected class PhotoPager extends ViewPager {

		/**
		 * Mirrored from the wrapped page-change listener so that onTouch can check whether a
		 * scroll is settling.
		 */
		private int scrollState;

		private PointF downPoint;

		public PhotoPager(Context context) {
			super(context);
			scrollState = SCROLL_STATE_IDLE;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return false;
		}

		public boolean onTouch(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if( scrollState == SCROLL_STATE_IDLE ) {
					downPoint = new PointF(event.getX(), event.getY());
				} else {
					// A down during a scroll clears downPoint, which turns off the edge check for
					// that gesture.
					downPoint = null;
				}
			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				if( downPoint != null ) {
					int itemPosition = getCurrentItem();
					float x = event.getX() - downPoint.x;

					// A drag past the first or last page returns false so the caller can release
					// focus. For example, on page 0 a move with x = +15 is declined.
					if( (itemPosition == 0 && x > 0) || 
							(itemPosition == getAdapter().getCount()-1 && x < 0) ) {
						return false;
					}
				}
			}

			// Exceptions from ViewPager's touch handling are swallowed, and the event still counts
			// as handled.
			try
			{
				super.onTouchEvent(event);
			}
			catch(Exception x)
			{
			}
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			//supposed to never handle touch events, so return false
			return false;
		}

		@Override
		public void setOnPageChangeListener(final OnPageChangeListener listener) {
			// Wraps the listener so scrollState is recorded before every state change is
			// forwarded.
			OnPageChangeListener sneakyListener = new OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					listener.onPageSelected(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					scrollState = state;
					listener.onPageScrollStateChanged(state);
				}
			};
			super.setOnPageChangeListener(sneakyListener);
		}
	}

	/**
	 * There are no reloadable properties for this view.
	 */
	@Override
	public void onNotifyReloadProperty() {
	}
}
