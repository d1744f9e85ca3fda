/*
 * Shows a horizontally paged banner in which each page is an SBML document loaded as the "id"
 * value of a BonArray entry plus ".sbml". Callers give the loader, view factory and array through
 * setAssistors and set the display options, then call loadFile, which builds the pager, the
 * prev/next buttons and, optionally, a dot indicator. When looping, the adapter reports three
 * copies of the entries, and a page change listener moves each settled position back into the
 * middle copy. Auto-scroll runs on Handler messages that are restarted on attach, after each
 * settle and by setAutoScroll. Children are placed by hand in onSizeChanged, so loadFile must run
 * before the view first gets a nonzero size.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Page;

public class PapyrusBannerView extends ViewGroup implements View.OnClickListener {
	private static final int MSG_AUTO_SCROLL = 100;
	private PhotoPager viewPager;
	private PagerIndicator pagerIndicator;
	/**
	 * Number of entries in mBonArray at the last loadFile; the adapter serves this many items, or
	 * three times as many when looping.
	 */
	private int count;
	private boolean autoScroll;
	private int autoScrollInterval = 3000;
	/**
	 * Pages shown side by side: each page is contentsWidth/row wide, and navigation snaps to
	 * multiples of row.
	 */
	private int row;
	private boolean loop;
	private boolean showPage;
	/**
	 * Height reported by onMeasure. It starts at 0 and is only raised by loaded page layouts, or
	 * set from the background's aspect ratio in the resource constructor.
	 */
	private int measuredH;
	/**
	 * Copied onto every page view the adapter creates, so pages carry the same tag as the banner.
	 */
	private Object tagObject;
	private int curPage;
	private ArrayList<PapyrusSbmlView> arrViews;
	private int contentsWidth;
	private PapyrusResourceLoader mResourceLoader;
	private PapyrusObjectViewFactory mObjectViewFactory;
	private BonArray mBonArray;
	private String download;
	private String price_purchased;
	private String price_unknown;
	private int indicatorHeight;
	
	private static final String KEY_ID = "id"; 
	
	private float marginVRatio = 0.5f;
	private int w,h;
	private Button btnPrev;
	private Button btnNext;
	
	/**
	 * Each tick moves one item forward with animation and, while auto-scroll is on, queues the
	 * next tick.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_AUTO_SCROLL:
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1,true);
				if (autoScroll) {
					handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, autoScrollInterval);
				}
				break;
			}
		}
	};
	
	public PapyrusBannerView(Context context) {
		super(context);
		init(context);
	}
	public PapyrusBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * Height keeps the background's aspect ratio at screen width. For example, a 720x300 drawable
	 * on a 1080-wide screen gives 1080*300/720 = 450.
	 */
	public PapyrusBannerView(Context context,int resBg) {
		this(context);
        Drawable drawBg   = context.getResources().getDrawable(resBg);
        int bgW = drawBg.getIntrinsicWidth();
        int bgH = drawBg.getIntrinsicHeight();
        measuredH = DisplayUtils.getInstance().getScreenWidth()*bgH/bgW;
        setBackgroundResource(resBg);
        
	}
	/**
	 * Defaults are one page per screen, looping on and no indicator.
	 */
	private void init(Context context) {
		this.setWillNotDraw(false);

		arrViews = new ArrayList<PapyrusSbmlView>();
		row = 1;
		loop = true;
		showPage = false;
		measuredH = 0;
		curPage = 0;
		indicatorHeight = 0;
	}
	public PapyrusBannerView setStringForUpdatePriceInfo(String price_purchased, String download, String price_unknown) {
		this.price_purchased = price_purchased;
		this.download = download;
		this.price_unknown = price_unknown;
		
		return this;
	}
	private void release() {
		this.removeAllViews();
		for (PapyrusSbmlView v: arrViews) {
			v.release();
		}
		arrViews.clear();
	}
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		this.tagObject = tag;
	}
	/**
	 * Left empty because children are positioned in onSizeChanged, so they only move when the
	 * banner's size changes.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	/**
	 * Ignores the parent's specs: width is always the screen width and height is measuredH.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(DisplayUtils.getInstance().getScreenWidth(), measuredH);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.w = w;
		this.h = h;
		
		// A zero width or height, such as before measuredH is set, leaves the children unplaced.
		if (w == 0 || h == 0) {
			return;
		}
		
		// The pager takes the full width and all of the height except the indicator strip at the
		// bottom.
		viewPager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h-indicatorHeight, MeasureSpec.EXACTLY));
		viewPager.layout(0, 0, w, h-indicatorHeight);

		if (pagerIndicator != null) {
			pagerIndicator.layout(0, viewPager.getBottom(), w, h);
		}
		int BtnW,BtnH,BtnPrevX,BtnNextX;
		int BtnMarginH,BtnMarginV;
		// Buttons are 34% of the pager height at a 66:106 aspect ratio. For example, h 300, no
		// indicator and w 1080 give BtnH 102, BtnW 63, top margin (300-102)*0.5 = 99, side margin
		// 10 and next-button x 1080-10-63 = 1007.
		BtnH = (int)((h-indicatorHeight)*0.34f);
		BtnW = (int)(BtnH*66/106.0);
		BtnMarginV = (int)((h-indicatorHeight-BtnH)*marginVRatio);
		BtnMarginH = (int)(w*0.01f);
		BtnPrevX = BtnMarginH;
		BtnNextX = w-BtnMarginH-BtnW;

		if (btnPrev != null) {
			btnPrev.layout(BtnPrevX, BtnMarginV, BtnPrevX+BtnW, BtnMarginV+BtnH);
		}
		if (btnNext != null) {
			btnNext.layout(BtnNextX, BtnMarginV, BtnNextX+BtnW, BtnMarginV+BtnH);
		}
	}
	/**
	 * Must be called before loadFile, which does nothing unless all three values are non-null.
	 */
	public PapyrusBannerView setAssistors(PapyrusResourceLoader resourceLoader, PapyrusObjectViewFactory objectViewFactory, BonArray bonArray) {
		mResourceLoader = resourceLoader;
		mObjectViewFactory = objectViewFactory;
		mBonArray = bonArray;
		
		return this;
	}
	
	
	/**
	 * Read when loadFile builds the pager and listeners; row and loop are also read live by the
	 * adapter, the listeners and the button handler.
	 */
	public void setDisplayOptions(int row,boolean loop,boolean showPage) {
		this.row = row;
		this.loop = loop;
		this.showPage = showPage;
	}
	/**
	 * Clears any queued tick before queuing one, so repeated calls never stack ticks and the
	 * countdown restarts from now.
	 */
	private void reloadAutoScroll() {
		handler.removeMessages(MSG_AUTO_SCROLL);
		if (autoScroll) {
			handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, autoScrollInterval);
		}
	}
	/**
	 * interval is the delay in milliseconds between ticks.
	 */
	public void setAutoScroll(boolean enable,int interval) {   // 자동적으로 page를 넘겨준다. true : 수행, false : 수행하지 않는다.
		this.autoScroll = enable;
		this.autoScrollInterval = interval;
		
		reloadAutoScroll();
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reloadAutoScroll();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ticks stop while the banner is off the screen; attaching it again restarts them.
		handler.removeMessages(MSG_AUTO_SCROLL);
	}
	/**
	 * Takes effect the next time onSizeChanged places the buttons.
	 */
	public void setMarginVRatio(float ratio) { // 0 : top, 0-1 : 중간, 1 : bottom
		this.marginVRatio = ratio;
	}
	/**
	 * Only affects buttons that exist, which are created by loadFile when there is more than one
	 * entry.
	 */
	public void setPrevNextBtnResource(int resPrev, int resNext) {
		if (btnPrev != null) btnPrev.setBackgroundResource(resPrev);
		if (btnNext != null) btnNext.setBackgroundResource(resNext);		
	}
	/**
	 * width is the total content width, which is split across row pages.
	 */
	public void loadFile(int width) {
		if (mResourceLoader != null && mObjectViewFactory != null && mBonArray != null) {
			release();

			count = mBonArray.size();
			if (count > 0) {
				contentsWidth = width;
				{
					// The first entry is loaded once, only to raise measuredH to its page height
					// before the pager exists; this view is then dropped.
					BonValue bonValue = mBonArray.get(0);
					String strId = bonValue.toMap().getString(KEY_ID);
					
					PapyrusSbmlView papyrusSbmlView = new PapyrusSbmlView(BaseKit.getInstance().getContext(), mResourceLoader, mObjectViewFactory);
					papyrusSbmlView.unuseBackBuffer();
					try {
						// A failed load is only printed, and the page layout is still read
						// afterwards.
						papyrusSbmlView.loadFile(strId+".sbml", (int)(contentsWidth/(double)row));						
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					Page.Layout layout = papyrusSbmlView.getPageLayout();
					if (measuredH < layout.height) {
						measuredH = (int)layout.height;
					}
				}
			
				
				viewPager = new PhotoPager(this.getContext());
				viewPager.setAdapter(new BannerPagerAdapter(this.getContext()));
				viewPager.setClipChildren(false);
				
				// Starting at count puts the pager on the first item of the middle copy. The
				// offscreen limit of count*3 keeps every copy's page alive.
				if (loop) {
					viewPager.setCurrentItem(count);
					viewPager.setOffscreenPageLimit(count*3);
				}
				addView(viewPager);
				// A single entry gets no buttons, so btnPrev and btnNext stay null.
				if (count > 1) {
					btnPrev = new Button(this.getContext());
					btnNext = new Button(this.getContext());
					btnPrev.setOnClickListener(this);
					btnNext.setOnClickListener(this);
					addView(btnPrev);
					addView(btnNext);
				}
				// With the indicator on, it replaces the recentring listener, because a ViewPager
				// keeps only one such listener, and recentres the loop position itself.
				if (showPage) {
					pagerIndicator = new PagerIndicator(this.getContext());
					// This height is reserved below the pager and added to page heights in
					// instantiateItem.
					indicatorHeight = pagerIndicator.getIndicatorHeight();
					addView(pagerIndicator);
					pagerIndicator.setViewPager(viewPager);
				} else {
					indicatorHeight = 0;
					viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						private int prevPage;

						@Override
						public void onPageScrollStateChanged(int state) {
							if (state == ViewPager.SCROLL_STATE_IDLE) {
								int position = prevPage;
								// When looping, reduce the settled position into the middle copy,
								// e.g. count 4, prevPage 9 gives 9%4+4 = 5, so the pager never
								// reaches either end of the 3*count range.
								if (loop) {
									position = position % count;
									position += count;
								}

								viewPager.setCurrentItem(position,false);
								prevPage = position;
								
								// Restarts the auto-scroll countdown from the moment the pager
								// settles.
								reloadAutoScroll();
							}
						}

						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageSelected(int position) {

							Log.d("banner_debug", "onPageSelected : " + position);

							// Forward moves round up to the next multiple of row, and backward
							// moves round down. For example, row 3, prevPage 3, position 4 gives
							// ceil(4/3)*3 = 6, and prevPage 6, position 5 gives floor(5/3)*3 = 3.
							// An unchanged position returns early.
							int newPage = position;
							if (prevPage < newPage) {
								newPage = (int)(Math.ceil((double)position/row)*row);
							} else if (prevPage > newPage) {
								newPage = (int)(Math.floor((double)position/row)*row);
							} else {
								return;
							}

							viewPager.setCurrentItem(newPage,false);
							prevPage = newPage;
						}
					});
				}
			}
		}
	}
	/**
	 * Only reaches pages currently attached to the pager; pages created later get the same update
	 * in instantiateItem.
	 */
	public void updatePriceInfo() {
		for (int i=0;i<viewPager.getChildCount();i++) {
			View v = viewPager.getChildAt(i);
			if (v instanceof PapyrusSbmlView) {
				PapyrusSbmlView papyrusSbmlView = (PapyrusSbmlView)v;
				DisplayUtils.updatePriceInfo(price_purchased, download, price_unknown, papyrusSbmlView);
			}
		}
	}
	/**
	 * Drops ACTION_MOVE in both intercept and touch handling, so dragging does not move pages.
	 * Other actions reach ViewPager, and paging comes from the buttons, auto-scroll and
	 * setCurrentItem.
	 */
	private class PhotoPager extends ViewPager {
		public PhotoPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean ret = false;
			switch(ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				ret = super.onInterceptTouchEvent(ev);
				break;
			}
			return ret;
		}
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean ret = false;
			switch(ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				ret = super.onTouchEvent(ev);
				break;				
			}
			return ret;
		}
		
	}
	private class BannerPagerAdapter extends PagerAdapter {
		private Context mContext;
		/**
		 * Pages currently instantiated, kept so they can be released in destroyItem or finalize.
		 */
		private ArrayList<PapyrusSbmlView> arrSbmlView;
		
		public BannerPagerAdapter(Context con) {
			mContext = con;
			arrSbmlView = new ArrayList<PapyrusSbmlView>();
		}
		@Override
		public int getCount() {
			// With looping, count 4 gives 12 positions, and entry i sits at i, i+4 and i+8.
			return loop ? count*3 : count;
		}
		@Override
		public void finalize() {
			for (PapyrusSbmlView v: arrSbmlView) {
				v.release();
			}
		}
		@Override   
		public Object instantiateItem(View pager, int position) { 
			PapyrusSbmlView papyrusSbmlView;

			if (mResourceLoader != null && mObjectViewFactory != null && mBonArray != null) {
				int i=position%count;
				
				BonValue bonValue = mBonArray.get(i);
				String strId = bonValue.toMap().getString(KEY_ID);
				
				papyrusSbmlView = new PapyrusSbmlView(BaseKit.getInstance().getContext(), mResourceLoader, mObjectViewFactory);
				papyrusSbmlView.unuseBackBuffer();
				try {
					int w = (int) (contentsWidth/(double)row);
					papyrusSbmlView.loadFile(strId+".sbml",w);
					
					DisplayUtils.updatePriceInfo(price_purchased, download, price_unknown , papyrusSbmlView);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				Page.Layout layout = papyrusSbmlView.getPageLayout();
				if (measuredH < (layout.height+indicatorHeight)) {
					measuredH = (int)(layout.height+indicatorHeight);
				}

				papyrusSbmlView.setTag(tagObject);
				((ViewPager) pager).addView(papyrusSbmlView);
				arrSbmlView.add(papyrusSbmlView);
			} else {
				papyrusSbmlView = null;
			}
			
			return papyrusSbmlView;
		} 
		@Override  
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View)view);
			PapyrusSbmlView v = (PapyrusSbmlView)view;
			// The view is dropped from the tracked list before release, so finalize does not
			// release it again.
			arrSbmlView.remove(v);
			v.release();
		}
		@Override  
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj; 
		}
		@Override   
		public void finishUpdate(View container) {
		} 
		@Override   
		public void restoreState(Parcelable state, ClassLoader loader) { 
		}
		@Override  
		public Parcelable saveState() { 
			// No pager state is saved or restored.
			return null; 
		}
		@Override  
		public void startUpdate(View container) { 

		}
		
		@Override
		public float getPageWidth(int position) {
			return (float)(1/(double)row);
		}
		
	}

	/**
	 * Draws one dot per screen of row pages and highlights the current screen. It also serves as
	 * the pager's page change listener, snapping and recentring like the listener it replaces.
	 */
	protected class PagerIndicator extends View implements ViewPager.OnPageChangeListener {
		private float density;
		private int radius;
		private Paint paint;
		private int verticalPadding;
		private int horizontalPadding;
		private int scrollState;
		private int currentPage;
		private int prevPage;

		public PagerIndicator(Context context) {
	        super(context);
			
			this.setWillNotDraw(false);
			density = this.getResources().getDisplayMetrics().density;
			radius = getPixelFromDP(3);
			verticalPadding = getPixelFromDP(2);
			horizontalPadding = getPixelFromDP(5);
			paint = new Paint();
		
	    }
		private int getPixelFromDP(int dp) {
			// Rounds to the nearest pixel; for example, density 2.625 and 3dp give 7.875+0.5,
			// truncated to 8.
			return (int)(dp * density + 0.5f);
		}
		public int getIndicatorHeight() {
	        // Dot diameter plus padding above and below; for example, density 2 gives 12+8 = 20.
	        return radius*2 + verticalPadding*2;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Dot count is ceil(count/row), for example 3 for count 5 and row 2. The row of dots
			// is centred: radius 6, padding 10 and 3 dots span 56 pixels, so on a 1080-wide view
			// the first dot starts at 512.
			int itemLength = (int)Math.ceil((double)count/row);
			
			int startX = (radius*itemLength*2 + (itemLength-1)*horizontalPadding);
			startX = (this.getWidth()-startX)/2;
			
			for (int i=0;i<itemLength;i++) {
				paint.setColor((currentPage==i) ? Color.GRAY : Color.DKGRAY);
				canvas.drawCircle(radius+startX, verticalPadding+radius, radius, paint);
				startX += (radius*2 + horizontalPadding);
			}
		}
		public void setViewPager(ViewPager pager) {
			pager.setOnPageChangeListener(this);
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			// Like the listener it replaces, move a settled loop position into the middle copy.
			if (loop && state == ViewPager.SCROLL_STATE_IDLE) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()%count+count, false);
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Redraws on every scroll step.
			this.invalidate();
		}
		@Override
		public void onPageSelected(int position) {

			Log.d("banner_debug", "onPageSelected : " + position);

			// Same snapping as the pager's own listener, but this one animates the jump.
			int newPage = position;
			if (prevPage < newPage) {
				newPage = (int)(Math.ceil((double)position/row)*row);
			} else if (prevPage > newPage) {
				newPage = (int)(Math.floor((double)position/row)*row);
			} else {
				return;
			}

			viewPager.setCurrentItem(newPage,true);
			prevPage = newPage;
			// currentPage is the screen index that picks the highlighted dot; a loop position is
			// taken back to its item first.
			currentPage = (int)((newPage%count)/(double)row);
			this.invalidate();

		}
	}
	@Override
	public void finalize() {
		((BannerPagerAdapter)viewPager.getAdapter()).finalize();
	}
	@Override
	public void onClick(View v) {
		// Each button steps by row and truncates to a multiple of row; for example, row 2 and
		// current item 5 give 3, then 2. The cast truncates toward zero, so row 3 and current 1
		// give -2, then 0, while row 2 and current 0 give -2, which fails the check and does
		// nothing.
		int newPage;
		if (v == btnPrev) {
			newPage = viewPager.getCurrentItem()-row;
			newPage = (int)((double)newPage/row)*row;
			
			if (newPage >= 0) viewPager.setCurrentItem(newPage);
		} else if (v == btnNext) {
			newPage = viewPager.getCurrentItem()+row;
			newPage = (int)((double)newPage/row)*row;

			// Next is ignored past the last position; for example, with 12 positions, row 2 and
			// current 10, page 12 is not taken.
			if (newPage < viewPager.getAdapter().getCount()) viewPager.setCurrentItem(newPage);
		}
	}
}
