/*
 * Shows a list of images as pages in a ViewPager, with a row of dots underneath and, for two or
 * more images, previous and next buttons at the sides. The constructor builds the pager and the
 * indicator, takes the indicator height off the object's rectangle to get the pager area, then
 * reads the semicolon-separated "images" property and creates one photo view per name. A page
 * adapter hands those prebuilt views to the pager, and the indicator listens for page selection to
 * move its highlighted dot. Button clicks step the pager, since swiping is switched off. Page
 * animations are slowed by swapping in a scroller that stretches each scroll duration.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoPageView extends PapyrusObjectView implements View.OnClickListener {
	
	/**
	 * Callback that a caller can register through setScrollBlocker; the reference is kept in
	 * scrollBlocker.
	 */
	public interface ScrollBlocker {
		public void scrollBlock(boolean block, View view);
	}
	/**
	 * One view per image name, in the order the names appear in the images property; filled by
	 * setObjectProperty and read by the adapter, the indicator and release.
	 */
	protected ArrayList<PapyrusPhotoView> mPhotoViews;
	
	private MyPhotoPager mPager;
	private PagerIndicator mPagerIndicator;

	private Button	btnPrev, btnNext;
	/**
	 * Fraction of the pager width that each page takes, returned by the adapter for every
	 * position.
	 */
	private float	pageWidthRatio = 1.0f;
	/**
	 * Where the buttons sit in the free vertical space; 0.5 centres them.
	 */
	private float	marginVRatio = 0.5f;
	/**
	 * The object's rectangle minus the indicator height at the bottom; set once in initialize and
	 * used for the pager, the indicator strip and every photo page.
	 */
	private Rect	mPagerRect;
	
	/**
	 * Uses the content size when either dimension is non-zero; otherwise sizes from the first
	 * listed image, scaled so that its width matches the resolved width property. Example: an
	 * 800x600 image with width 400 gives ratio 0.5 and a size of 400x300. When width is not
	 * positive or the image width is zero, the image keeps its own size.
	 */
	public static Size getObjectSize(PapyrusObjectHelper objectHelper) {
		Size size = PapyrusObjectView.getContentSize(objectHelper);
		if (size.width == 0 && size.height == 0) {
			String strImages = objectHelper.getProperty("images");
	        StringTokenizer stk = new StringTokenizer(strImages,";");
	        if (stk.hasMoreElements()) {
	        	String imageName = stk.nextToken();

				Size imageSize = objectHelper.getImageSize(imageName);
				float resizeRatio = 0.0f;
				if (resizeRatio == 0.0) {
					float width = objectHelper.resolvePropertyLength("width");
					boolean actualMode = false;
					if (width > 0 && imageSize.width > 0) {
						if (!actualMode || imageSize.width > width)
							resizeRatio = width / imageSize.width;
						else
							resizeRatio = 1.0f;
					}
					else {
						resizeRatio = 1.0f;
					}
				}
				size.width  = imageSize.width * resizeRatio;
				size.height = imageSize.height * resizeRatio;
	        }
		}
		return size;
	}
	
	public PapyrusPhotoPageView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
		this.initialize();
	}
	
	public PapyrusPhotoPageView setScrollBlocker(ScrollBlocker blocker) {
		this.scrollBlocker = blocker;
		return this;
	}

	private ScrollBlocker scrollBlocker;
	
	/**
	 * Order matters: the indicator must exist before its height is taken off the pager rectangle,
	 * and that rectangle must be set before setObjectProperty, which lays out the indicator and
	 * gives each photo its rect.
	 */
	private void initialize() {
		this.mPager = new MyPhotoPager(this.getContext());
		// Makes each page animation three times as long as the ViewPager's own duration.
		this.mPager.setScrollDurationFactor(3.0);
		this.addView(this.mPager);

		this.mPagerIndicator = new PagerIndicator(this.getContext());
		this.mPagerIndicator.setBackgroundColor(Color.TRANSPARENT);
		this.addView(this.mPagerIndicator);
		
		{
			Rect rect = this.getObject().getRect();
			this.mPagerRect = new Rect(rect.x, rect.y, rect.width, rect.height);
			this.mPagerRect.height -= this.mPagerIndicator.getIndicatorHeight();
		}

		this.setObjectProperty();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The pager is sized to the precomputed pager rectangle rather than to this view's bounds,
		// which leaves the indicator strip below it.
		this.mPager.measure(MeasureSpec.makeMeasureSpec((int) mPagerRect.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) mPagerRect.height, MeasureSpec.EXACTLY));
		this.mPager.layout(0, 0, (int) mPagerRect.width, (int) mPagerRect.height);
		
		int rectW = right - left;
		int rectH = bottom - top;
		// Buttons are 18% of the view height, with a 56:106 width-to-height ratio. Example: a
		// 1000x500 view gives btnH 90, btnW 47, marginV (500-90)*0.5 = 205 and marginH 10, so prev
		// spans x 10..57 and next spans x 943..990.
		int btnH = (int) ( rectH * 0.18f );
		int btnW = (int) (btnH * 56 / 106.0);
		int marginV = (int) ((rectH - btnH) * this.marginVRatio);
		int marginH = (int) (rectW * 0.01f);
		
		// The buttons exist only when there are at least two images.
		if (btnPrev != null)
			btnPrev.layout(marginH			 , marginV, marginH + btnW			  , marginV + btnH);
		if (btnNext != null)
			btnNext.layout(rectW - marginH - btnW, marginV, rectW - marginH, marginV + btnH);
	}
	
	@Override
	public void release() {
		// Releases this view first, then each photo view in list order.
		super.release();
		int count = this.mPhotoViews.size();
		for (int i = 0; i < count; ++i) {
			PapyrusPhotoView photoView = this.mPhotoViews.get(i);
			photoView.release();
		}
	}
	
	// Returns the property value, or an empty string when it is missing
	protected String getDataFromProp(PropMap props, String key) {

		String ret = props.get(key);
		if( ret == null )
			ret = "";

		return ret;
	}

	public void setPrevNextBtnResource(int prevResId, int nextResId) {
		if (this.btnPrev != null)
			this.btnPrev.setBackgroundResource(prevResId);
		if (this.btnNext != null)
			this.btnNext.setBackgroundResource(nextResId);
	}
	
	protected void setObjectProperty() {
		// 사진보기.
		int indexOfLastPhoto = 0;
		
		this.mPhotoViews = new ArrayList<PapyrusPhotoView>();
		
		PropMap props = this.getObject().getProps();
		
    	// Places the indicator directly below the pager area, across the full pager width.
    	this.mPagerIndicator.layout(0, (int) mPagerRect.height, (int) mPagerRect.width, (int) (mPagerRect.height + this.mPagerIndicator.getIndicatorHeight()));

		// An empty or missing "images" value yields no photos, no adapter and no buttons.
		String strImages = this.getDataFromProp(props, "images");
		
		//  Create Image Array String
        ArrayList<String> arrPhoto = new ArrayList<String>();
        StringTokenizer stk = new StringTokenizer(strImages,";");
        while(stk.hasMoreElements()) {
        	arrPhoto.add(stk.nextToken());
        	// By the end of the loop, indexOfLastPhoto equals the number of image names rather
        	// than the last index.
        	indexOfLastPhoto++;
        }
		for (int i=0; i < arrPhoto.size(); i++) {
			Rect rect = this.mPagerRect;

			PropMap photoProps = new PropMap();
			
			photoProps.put("filename", arrPhoto.get(i));
			photoProps.put("caption", "");
			photoProps.put("subcaption", "");
			photoProps.put("caption-size", "0");
			photoProps.put("subcaption-size", "0");
			// Captions are emptied and sized zero, so each page shows only its image.
			photoProps.put("caption-height", "0");
			
			net.jalsavo.papyrus.sbml.Object itemObject = new net.jalsavo.papyrus.sbml.Object("photo", rect, null, photoProps);
			PapyrusPhotoView photoView = new PapyrusPhotoView(this.getContext(), itemObject, this.mObjectHelper);
			this.mPhotoViews.add(photoView);
		}
		
		// With three images, photoNumber is 4: the adapter is attached, buttons are created, and
		// up to four pages are kept off screen, so every page stays instantiated. A single image
		// also attaches the adapter, but gets no buttons.
		int photoNumber = indexOfLastPhoto + 1;

		if (photoNumber > 1) {
			if (indexOfLastPhoto > 1) {
				this.btnPrev = new Button(this.getContext());
				this.btnNext = new Button(this.getContext());
				
				this.btnPrev.setOnClickListener(this);
				this.btnNext.setOnClickListener(this);
				
				this.addView(this.btnPrev);
				this.addView(this.btnNext);
			}
			
			// Set the adapter that will create the views for us
			this.mPager.setAdapter(new PhotoPageAdapter());

			this.mPager.setOffscreenPageLimit(photoNumber);
			
			this.mPagerIndicator.setViewPager(this.mPager);
		}
	}
	
	// OnClickListener interface
	@Override
	public void onClick(View v) {
		// Both directions stop at the ends instead of wrapping around.
		if (v == this.btnPrev) {
			int next = this.mPager.getCurrentItem() - 1;
			if (next >= 0) {
				this.mPager.setCurrentItem(next, true);
			}
		}
		else if (v == this.btnNext) {
			int next = this.mPager.getCurrentItem() + 1;
			if (next < this.mPager.getAdapter().getCount()) {
				this.mPager.setCurrentItem(next, true);
			}
		}
	}

	public class MyPhotoPager extends ViewPager {
		private ScrollerCustomDuration mScroller = null;

		public MyPhotoPager(Context context) {
			super(context);
			
			this.setEnabled(true);
			this.postInitViewPager();
		}
		
		// Touch paging is disabled; pages change only through the buttons
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			return false;
		}
		
		public boolean onTouchEvent(MotionEvent ev)
		{
			return false;
		}

		/**
		 * Replaces ViewPager's private scroller field with a ScrollerCustomDuration built on
		 * ViewPager's own static interpolator. The scroll curve is unchanged, and only durations
		 * stretch. Any reflection failure is logged, and the default scroller stays in place.
		 */
		private void postInitViewPager() {
			try {
				Class<?> viewPager = ViewPager.class;
				Field scroller = viewPager.getDeclaredField("mScroller");
				scroller.setAccessible(true);
				Field interpolator = viewPager.getDeclaredField("sInterpolator");
				interpolator.setAccessible(true);

				mScroller = new ScrollerCustomDuration(getContext(), 
						(Interpolator) interpolator.get(null));
				Log.d("TAG", "mScroller is: " + mScroller + ", " + mScroller.getClass().getSuperclass().getCanonicalName() + "; this class is " + this + ", " + this.getClass().getSuperclass().getCanonicalName());
				
				scroller.set(this, mScroller);
			} catch (Exception e) {
				Log.e("MyPager", e.getMessage());
			}
		}
		
		public void setScrollDurationFactor(double scrollFactor) {
			mScroller.setScrollDurationFactor(scrollFactor);
		}
	}
	
	/**
	 * Serves the prebuilt photo views instead of creating new ones. Each view is its own page key,
	 * which isViewFromObject checks by identity.
	 */
	protected class PhotoPageAdapter extends PagerAdapter {
		public PhotoPageAdapter() {
		}
		
		@Override
		public int getCount() {
			return PapyrusPhotoPageView.this.mPhotoViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PapyrusPhotoView itemView = PapyrusPhotoPageView.this.mPhotoViews.get(position);
			Rect rect = itemView.getObject().getRect();
			// Lays the page out at its slot offset before the pager measures it; for example,
			// position 2 with a 300-pixel width starts at x 600.
			int left = (int)(rect.width * position);
			itemView.layout(left, 0, (int)(left + rect.width), (int)rect.height);
			((ViewPager) container).addView(itemView, 0);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public float getPageWidth(int position) {
			return pageWidthRatio;
		}
	}
	
	//정말로 PageView사이에 수평 indicator만들기 위한 클래스
	protected class PagerIndicator extends View implements ViewPager.OnPageChangeListener {
		//현재 화면의 인덱스 번호와 Cursor Scrolling 상태를 저장하는 member
		private volatile int currentPage;
		private int scrollState;
		
		private float density;
		private int horizontalPadding;
		private int verticalPadding;
		private int radius;
		
		private Paint paint;
				
		public PagerIndicator(Context context) {
			super(context);
			this.setWillNotDraw(true);
			
			// At a density of 2.0, radius is (int) 6.5 = 6, vertical padding is 4 and horizontal
			// padding is 10 pixels, giving an indicator height of 20.
			this.density = this.getResources().getDisplayMetrics().density;
			this.radius = this.getPixelFromDP(3);
			this.verticalPadding = this.getPixelFromDP(2);
			this.horizontalPadding = this.getPixelFromDP(5);
			
			this.paint = new Paint();
		}
		
		private int getPixelFromDP(int dp) {
			return (int)(dp * this.density + 0.5f); 
		}
		
		public int getIndicatorHeight() {
			return this.radius * 2 + this.verticalPadding * 2;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			int itemLength = PapyrusPhotoPageView.this.mPhotoViews.size();
			// Dots are centred in the strip; three dots of radius 6 with padding 10 take 6*3*2 +
			// 2*10 = 56 pixels.
			int indicatorWidth = (this.radius * itemLength * 2) + (itemLength - 1) * this.horizontalPadding;
			int startX = (this.getWidth() - indicatorWidth) / 2;

			for (int i = 0; i < itemLength; ++i) {
				// The selected page's dot is dark grey, and the others are grey.
				this.paint.setColor((this.currentPage == i) ? Color.DKGRAY : Color.GRAY);
				
				canvas.drawCircle(startX + this.radius, this.verticalPadding + this.radius, this.radius, this.paint);
				startX += (this.radius * 2) + this.horizontalPadding;
			}
		}
		
		// ViewPager와 연결해주는 메소드
		public void setViewPager(ViewPager viewPager) {
			// Registers as the pager's single page-change listener, replacing any listener set
			// before.
			viewPager.setOnPageChangeListener(this);
		}
		
		// OnPageChangeListener interface
		@Override
		public void onPageScrollStateChanged(int state) {
			this.scrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Redraws so that the highlighted dot follows the page selected by a button or by
			// setCurrentItem.
			this.currentPage = position;
			this.invalidate();
		}
	}
	
	private class ScrollerCustomDuration extends Scroller {
		/**
		 * Default multiplier; initialize overrides it with 3.0.
		 */
		private double mScrollFactor = 2.0;

		public ScrollerCustomDuration(Context context) {
			super(context);
		}

		public ScrollerCustomDuration(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public void setScrollDurationFactor(double scrollFactor) {
			mScrollFactor = scrollFactor;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Every scroll, including setCurrentItem animations, runs for duration times the
			// factor; at factor 3, a 200 ms scroll becomes 600 ms.
			super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
		}
	}	
}
