/*
 * Shows the object's photos as a horizontal strip of thumbnails. Tapping one expands the view to
 * the full display, where a pager shows each photo with its caption bar, and tapping the pager
 * collapses it again. The static sizing methods work out the object's size from its properties and
 * image sizes. The constructor parses the numbered photo properties before building the subviews,
 * because the list, the pager and the thumbnail sizes all depend on that parsed list. Touches
 * arrive through onRelayedTouchEvent, which moves them into the list's coordinates and forwards
 * them to HorizontalListView.onTouch. Thumbnails are cached on each PhotoItem and full-size
 * bitmaps in a soft-reference map, and release recycles both.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Touch input does not come through normal view dispatch; it is relayed in the object's
 * coordinates through onRelayedTouchEvent.
 */
public class PapyrusPhotoRollView extends PapyrusObjectView implements PapyrusTouchListener {
    /**
     * Holds one entry per photo-N property, in order; an index here is also the thumbnail's
     * position, its view id and its pager page.
     */
    private ArrayList<PhotoItem> mPhotoItems;
    /**
     * Full-size bitmaps keyed by file name. The soft references let the VM clear them under memory
     * pressure, and the pager adapter reloads a bitmap when its reference comes back empty.
     */
    private HashMap<String, SoftReference<Bitmap>> mMaxSizeBitmap;
    private ImageView.ScaleType mScaleMode;
    private Layout.Alignment mCaptionAlignment;
    /**
     * Size of one thumbnail image, without ITEM_PADDING; set once in initSubviews from
     * getPhotoSizeForItems.
     */
    private Size mPhotoSize;
    private PhotoPager mPager;
    private HorizontalListView mThumbnailList;
    private ViewGroup mThumbnailContainer;

    /**
     * Applied on both sides of each thumbnail, so a cell is photo width plus 10 px wide.
     */
    private final int ITEM_PADDING = 5;
    /**
     * The visible list area in the coordinates of relayed events: the object's origin plus the
     * list's offset inside it. It is used both for hit-testing and for shifting events into list
     * space.
     */
    private RectF mListFocusRect;

    /**
     * Defaults, each replaced in initAttributes when the matching property is non-empty.
     */
    private int mDimColor = 0xff000000;
    private int mCaptionColor = 0xFFffffff;
    private int mSubcaptionColor = 0xffffffff;
    private int mCaptionBgColor = 0xff000000;

    /**
     * Display size in pixels; the expanded view and every pager page cover exactly this area.
     */
    private int mFullWidth;
    private int mFullHeight;

    /**
     * If the content size is zero in both dimensions, the size is built from the photos instead.
     * The width is the "width" property, or the photo width times the photo count, and the height
     * is the photo height. A caption area below the photos is then added in either case.
     */
    public static Size getObjectSize(PapyrusObjectHelper helper) {
        Size size = getContentSize(helper);
        if (size.width == 0.0f && size.height == 0.0f) {
            String kPhotoPropFormat = "photo-%d";
            ArrayList<String> photoItems = new ArrayList<String>();
            // Stops at the first index whose property is empty, so the photos must be numbered
            // without gaps from 1; only the file name before the first ';' matters for sizing.
            for (int i = 1; ; i++) {
                String propKey = String.format(kPhotoPropFormat, i);
                String prop = helper.getProperty(propKey);
                if (prop.length() > 0) {
                    String[] props = prop.split(";");
                    if (props.length > 0) {
                        photoItems.add(props[0].trim());
                    }
                }
                else {
                    break;
                }
            }
            Size photoSize = getPhotoSizeForItems(photoItems, helper);
            size.width  = helper.resolvePropertyLength("width");
            size.height = photoSize.height;
            // Example: with no width property, three photos and a photo width of 100, the width
            // becomes 300.
            if (size.width == 0.0f) {
                size.width = photoSize.width * photoItems.size();
            }
        }

        String innerCaption = helper.getProperty("inner-caption");
        // A caption is reserved below the photos unless inner-caption is exactly "yes"; the height
        // comes from caption-height, or is measured from the caption and subcaption text at the
        // final width.
        if (!innerCaption.equals("yes")) {
            float captionHeight = helper.resolvePropertyLength("caption-height");
            if (captionHeight == 0.0) {
                String captionText = helper.getProperty("caption");
                String subcaptionText = helper.getProperty("subcaption");
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, captionText, subcaptionText, helper);
            }
            // Example: a photo height of 120 and a caption of 30 give 120 + 8 + 30 = 158.
            if (captionHeight > 0.0) {
                final double CAPTION_PADDING = 8.0;
                size.height += CAPTION_PADDING;
                size.height += captionHeight;
            }
        }

        return size;
    }

    /**
     * The width comes from getPhotoWidthForItems. When the "height" property resolves to zero, the
     * height is the smallest one any image would have when scaled to that width, and only in that
     * case are both values multiplied by content-ratio, with 0 read as 1.
     */
    private static Size getPhotoSizeForItems(ArrayList<String> photoItems, PapyrusObjectHelper helper) {
        float width = getPhotoWidthForItems(photoItems, helper);
        float height = helper.resolvePropertyLength("height");
        String heightString = helper.getProperty("height");
        Size size = new Size(width, height);
        if (size.height == 0.0f) {
            if (photoItems.size() > 0) {
                size.height = Float.MAX_VALUE;
                for (int i = 0; i < photoItems.size(); i++) {
                    String imageName = photoItems.get(i);
                    Size imageSize = helper.getImageSize(imageName);
                    if (imageSize.width > 0.0f) {
                        // Example: a width of 100 and images of 200x300 and 400x200 give heights
                        // of 150 and 50, so 50 is kept. Images reporting zero width are skipped.
                        height = imageSize.height * width / imageSize.width;
                        size.height = Math.min(size.height, height);
                    }
                }
            }

            float contentRatio = helper.getFloatProperty("content-ratio");
            if (contentRatio == 0.0f) contentRatio = 1.0f;
            size.width *= contentRatio;
            size.height *= contentRatio;
        }
        return size;
    }

    /**
     * A positive photo-width is used as it is. Otherwise the "width" property, or the widest image
     * when that is zero, is split evenly among the items. Example: a width of 300 and 3 items give
     * 100; a widest image of 600 and 2 items give 300. With no items, nothing is divided.
     */
    private static float getPhotoWidthForItems(ArrayList<String> photoItems, PapyrusObjectHelper helper) {
        float photoWidth = helper.resolvePropertyLength("photo-width");
        if (photoWidth > 0.0f) {
            // NOP
        }
        else {
            photoWidth = helper.resolvePropertyLength("width");
            if (photoWidth == 0.0f) {
                for (int i = 0; i < photoItems.size(); i++) {
                    String imageName = photoItems.get(i);
                    Size imageSize = helper.getImageSize(imageName);
                    photoWidth = Math.max(photoWidth, imageSize.width);
                }
            }
            if (photoItems.size() > 0) {
                photoWidth = photoWidth / photoItems.size();
            }
        }
        return photoWidth;
    }

    /**
     * The display metrics must be read before initSubviews, which lays out the pager at full size,
     * and initAttributes must fill mPhotoItems before initSubviews reads it.
     */
    public PapyrusPhotoRollView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
        super(context, object, objectHelper);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mFullWidth = dm.widthPixels;
        mFullHeight = dm.heightPixels;
        mMaxSizeBitmap = new HashMap<String, SoftReference<Bitmap>>();
        initAttributes(); // 내부적으로 사용될 attributes 초기화
        initSubviews();
    }

    /**
     * The bitmaps are first detached from the thumbnail image views and the pager adapter is
     * removed, and only then are they recycled, so that no view is still drawing a recycled
     * bitmap. Each thumbnail cell is a ThumbnailLayout whose first child is its ImageView.
     */
    public void release() {
        // Bitmap.recycle()
        for (int i = 0; i < mThumbnailContainer.getChildCount(); i++) {
            View v = ((ViewGroup) mThumbnailContainer.getChildAt(i)).getChildAt(0);
            if (v instanceof ImageView) {
                ((ImageView) v).setImageBitmap(null);
            }
        }

        mPager.setAdapter(null);
        for (int i = 0; i < mPhotoItems.size(); i++) {
            Bitmap bitmap = mPhotoItems.get(i).thumbnail;
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        // Only bitmaps whose soft reference has not been cleared are still alive to recycle.
        for (String fileName : mMaxSizeBitmap.keySet()) {
            SoftReference<Bitmap> bmpRef = mMaxSizeBitmap.get(fileName);
            Bitmap bmp = bmpRef.get();
            if (bmp != null) {
                bmp.recycle();
            }
        }
        mMaxSizeBitmap.clear();
        mPhotoItems.clear();
        super.release();
    }

    @Override
    public void onNotifyReloadProperty() {

    }

    /**
     * Parses the same photo-N format as getObjectSize, but also keeps parts 1 and 2 as the caption
     * and subcaption; parts after the third are ignored, and missing parts leave the fields null.
     */
    private void initAttributes() {
        PropMap objectProps = getObject().getProps();
        mPhotoItems = new ArrayList<PhotoItem>();
        String kPhotoPropFormat = "photo-%d";
        for (int i = 1; ;i++) {
            String propKey = String.format(kPhotoPropFormat, i);
            String prop = objectProps.get(propKey);
            if (prop.length() > 0) {
                String[] props = prop.split(";");
                if (props.length > 0) {
                    PhotoItem item = new PhotoItem();
                    for (int j = 0; j < props.length; j++) {
                        if (j == 0) {
                            item.fileName = props[0].trim();
                        }
                        else if (j == 1) {
                            item.caption = props[1].trim();
                        }
                        else if (j == 2) {
                            item.subcaption = props[2].trim();
                        }
                    }
                    mPhotoItems.add(item);
                }
            }
            else {
                break;
            }
        }
        mScaleMode = ImageView.ScaleType.FIT_CENTER;
        mCaptionAlignment = Layout.Alignment.ALIGN_NORMAL;
        mDimColor = convertStringToColor(objectProps.get("dim-color"), mDimColor);
        mCaptionColor = convertStringToColor(objectProps.get("caption-color"), mCaptionColor);
        mSubcaptionColor = convertStringToColor(objectProps.get("subcaption-color"), mSubcaptionColor);
        mCaptionBgColor = convertStringToColor(objectProps.get("caption-background-color"), mCaptionBgColor);
    }

    /**
     * A null or empty string keeps the default; any other string goes to Color.parseColor, which
     * throws IllegalArgumentException for a value it cannot parse.
     */
    private int convertStringToColor(String hex, int defaultColor) {
        if (hex != null && hex.length() > 0) {
            return Color.parseColor(hex);
        }
        return defaultColor;
    }

    private void initSubviews() {
        Context context = getContext();
        ArrayList<String> photoItems = new ArrayList<String>();

        for (int i = 0; i < mPhotoItems.size(); i++) {
            String imageName = mPhotoItems.get(i).fileName;
            photoItems.add(imageName);
        }
        // Uses the same sizing rules as the static getObjectSize, so thumbnails match the size
        // reserved for the object.
        mPhotoSize = getPhotoSizeForItems(photoItems, mObjectHelper);
        Rect displayRect = getObject().getRect();
        int itemLen = mPhotoItems.size();
        // The total strip width: each cell is the photo width, cast to int first, plus padding on
        // both sides.
        int sumWidth = (int) mPhotoSize.width * itemLen + ITEM_PADDING * 2 * itemLen;
        android.graphics.Rect listVisibleRect;
        // A strip narrower than the object is centred. Example: an object 500 wide with 3 photos
        // 100 wide gives sumWidth 330 and left 85, so the list spans 85 to 415. Otherwise the list
        // fills the object and scrolls.
        if (displayRect.width > sumWidth) {
            int left = (int) (displayRect.width - sumWidth) / 2;
            listVisibleRect = new android.graphics.Rect(left, 0, left + sumWidth, (int)displayRect.height);
        }
        else {
            listVisibleRect = new android.graphics.Rect(0, 0, (int)displayRect.width, (int)displayRect.height);
        }

        mThumbnailList = new HorizontalListView(context);
        mThumbnailList.setLayoutParams(new ViewGroup.LayoutParams((int) displayRect.width, (int) displayRect.height));
        mThumbnailList.setHorizontalScrollBarEnabled(false);
        addView(mThumbnailList);
        // Bounds are set directly with layout(); the list is never measured or laid out by a
        // normal pass here.
        mThumbnailList.layout(listVisibleRect.left, listVisibleRect.top, listVisibleRect.right, listVisibleRect.bottom); // visible width, height

        // The empty onLayout keeps the positions set by hand below from being changed by a layout
        // pass.
        mThumbnailContainer = new ViewGroup(getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) { }
        };
        mThumbnailList.addView(mThumbnailContainer);
        mThumbnailContainer.layout(0, 0, sumWidth, listVisibleRect.bottom - listVisibleRect.top);

        // add content view
        int xOffset = 0;
        for (int i = 0; i < mPhotoItems.size(); i++) {
            View content = getThumbnailView(i);
            ViewGroup.LayoutParams params = content.getLayoutParams();
            mThumbnailContainer.addView(content);
            content.setId(i);
            // Cells sit side by side, with each one's left edge at the running sum of the earlier
            // cells' widths.
            content.layout(xOffset, 0, xOffset + params.width, params.height);
            xOffset += params.width;
        }

        // The furthest the strip can scroll; it is zero when the strip is centred, because the
        // visible width then equals sumWidth.
        mThumbnailList.setMaxScrollX(sumWidth - (listVisibleRect.right - listVisibleRect.left));

        mListFocusRect = new RectF();
        mListFocusRect.left = displayRect.x + listVisibleRect.left;
        mListFocusRect.top = displayRect.y + listVisibleRect.top;
        mListFocusRect.right = mListFocusRect.left + listVisibleRect.right - listVisibleRect.left;
        mListFocusRect.bottom = mListFocusRect.top + listVisibleRect.bottom - listVisibleRect.top;

        // On a tap, the view grows to cover the full display, a fresh adapter is attached, and the
        // pager is measured and laid out explicitly at full size before it jumps to the tapped
        // position. The view is then raised above its siblings in the parent, which must be a
        // ViewGroup.
        mThumbnailList.setOnItemClickListener(new OnHorizontalItemClickListener() {
            @Override
            public void onItemClick(View parent, View child, int position) {
                layout(0, 0, mFullWidth, mFullHeight);
                mPager.setVisibility(View.VISIBLE);
                mPager.setAdapter(new PhotoPagerAdapter());
                mPager.measure(MeasureSpec.makeMeasureSpec(mFullWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mFullHeight, MeasureSpec.EXACTLY));
                mPager.layout(0, 0, mFullWidth, mFullHeight);
                mPager.setCurrentItem(position);
                ViewGroup objectLayout = (ViewGroup)getParent();
                objectLayout.bringChildToFront(PapyrusPhotoRollView.this);
            }
        });

        // Created hidden with the dim colour behind the photos; a tap on it hides it again and
        // shrinks the view back.
        mPager = new PhotoPager(context);
        mPager.setBackgroundColor(mDimColor);
        addView(mPager);
        mPager.layout(0, 0, mFullWidth, mFullHeight);
        mPager.setVisibility(View.GONE);
        mPager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseExpandPhoto();
            }
        });
    }

    /**
     * Builds one cell that is ITEM_PADDING wider on each side than the photo, with the ImageView
     * placed inside the padding and CENTER_CROP filling the box. The scaled thumbnail is created
     * on the first call for a position and reused from the PhotoItem afterwards.
     */
    private View getThumbnailView(int position) {
        View empty = new ThumbnailLayout(getContext());
        ThumbnailLayout result = new ThumbnailLayout(getContext());
        result.setLayoutParams(new ViewGroup.LayoutParams((int) mPhotoSize.width + ITEM_PADDING * 2, (int) mPhotoSize.height));
        ImageView v = new ImageView(getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams((int) mPhotoSize.width, (int) mPhotoSize.height));
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.layout(ITEM_PADDING, 0, (int)mPhotoSize.width + ITEM_PADDING, (int)mPhotoSize.height);
        result.addView(v);
        PhotoItem item = mPhotoItems.get(position);
        if (item.thumbnail == null) {
            item.thumbnail = getThumbnailBitmap(item.fileName);
        }
        v.setImageBitmap(item.thumbnail);
        return result;
    }

    /**
     * Returns the view to its rectangle from the object after the expanded pager closes.
     */
    private void collapseExpandPhoto() {
        Rect displayRect = getObject().getRect();
        mPager.setVisibility(View.GONE);
        this.layout((int)displayRect.x, (int)displayRect.y, (int)(displayRect.x + displayRect.width), (int)(displayRect.y + displayRect.height));
    }

    /**
     * While the pager is showing, every event is consumed here. Otherwise events are shifted by
     * the focus rect's origin into list space. Example: a focus-rect left edge of 105 and a touch
     * at x 150 reach the list at x 45.
     */
    @Override
    public boolean onRelayedTouchEvent(MotionEvent ev) {
        if (mPager.getVisibility() == View.VISIBLE) return true;
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            // A down inside the list always claims the gesture, even though the list's onTouch
            // returns false for a down.
            if (mListFocusRect.contains(x, y)) {
                ev.setLocation(x - mListFocusRect.left, y - mListFocusRect.top);
                mThumbnailList.onTouch(ev);
                return true;
            }
            else {
                // A down outside the list is still forwarded if the list holds the gesture, so an
                // unfinished gesture keeps going to it.
                if (mThumbnailList.getIsFocused()) {
                    ev.setLocation(x - mListFocusRect.left, y - mListFocusRect.top);
                    return mThumbnailList.onTouch(ev);
                }
                else {
                    return false;
                }
            }
        }
        else { // action: move, up
            // Moves and ups go to the list only while it holds the gesture; returning false lets
            // the parent handle them otherwise.
            if (mThumbnailList.getIsFocused()) {
                ev.setLocation(x - mListFocusRect.left, y - mListFocusRect.top);
                return mThumbnailList.onTouch(ev);
            }
            else {
                return false;
            }
        }
    }

    /**
     * The bitmap is scaled to cover the photo box while keeping its aspect ratio. For example, a
     * 200x150 box and a 400x200 image first give 200x100. Because 100 is under 150, the result
     * becomes 300x150. The loaded bitmap is recycled afterwards, so it must not be used elsewhere,
     * unless it already has that size and is itself the result.
     */
    private Bitmap getThumbnailBitmap(String fileName) {
        Bitmap resizedBitmap = null;
        // When the loader returns null, the result stays null and the thumbnail image view shows
        // nothing.
        PapyrusImage pImg = mResourceLoader.loadImage(fileName);
        if (pImg != null) {
            Bitmap bitmap = pImg.getBitmap();
            int changedWidth = (int) mPhotoSize.width;
            int changedHeight = (int) (mPhotoSize.width * bitmap.getHeight() / bitmap.getWidth());
            if (changedHeight < mPhotoSize.height) {
                changedHeight = (int) mPhotoSize.height;
                changedWidth = (int) (mPhotoSize.height * bitmap.getWidth() / bitmap.getHeight());
            }
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, changedWidth, changedHeight, true);
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
        }
        return resizedBitmap;
    }

    // HorizontalScrollView for list
    public class HorizontalListView extends HorizontalScrollView {
        private PointF mDownPoint;
        private OnHorizontalItemClickListener itemClickListener;
        /**
         * The rightmost scroll offset, used to tell whether a drag pushes past an edge.
         */
        private int mMaxScrollX;
        /**
         * Set while the list owns the current gesture; the outer view reads it to decide whether
         * to keep routing moves and ups here.
         */
        private boolean mIsFocus = false;

        public HorizontalListView(Context context) {
            super(context);
         }

        public void setOnItemClickListener(OnHorizontalItemClickListener l) {
            this.itemClickListener = l;
        }

        public void setMaxScrollX(int max) {
            mMaxScrollX = max;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        public boolean getIsFocused() {
            return mIsFocus;
        }

        /**
         * A down records its point and starts scrolling in the superclass. A move of 5 px or more
         * turns the gesture into a drag and clears that point, so a following up is not treated as
         * a tap. An up with the point still set counts as a tap on the cell under it.
         */
        public boolean onTouch(MotionEvent ev) {
            boolean result = true;
            float x = ev.getX();
            float y = ev.getY();
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mDownPoint = new PointF(x, y);
                super.onTouchEvent(ev);
                mIsFocus = true;
                return false;
            }
            else if (action == MotionEvent.ACTION_UP) {
                mIsFocus = false;
                if (mDownPoint != null) {
                    ViewGroup container = (ViewGroup) this.getChildAt(0);
                    int scrollOffset = this.getScrollX();
                    // Cell bounds are in container coordinates, so the scroll offset is added.
                    // Example: scrollX 120 and x 45 give 165, which lies in the second cell,
                    // spanning 110 to 220 when cells are 110 wide.
                    int touchX = scrollOffset + (int)x;
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View childView = container.getChildAt(i);
                        if (childView instanceof ThumbnailLayout) {
                            ThumbnailLayout childLayout = (ThumbnailLayout) childView;
                            android.graphics.Rect rect = childLayout.getLayoutRect();
                            if (rect.contains(touchX, (int)y)) {
                                if (itemClickListener != null) {
                                    itemClickListener.onItemClick(this, childLayout, i);
                                }
                                break;
                            }
                        }
                    }
                }
                // Cleared after every up, so the next gesture needs a fresh down.
                mDownPoint = null;
            }
            else if (action == MotionEvent.ACTION_MOVE) {
                if (mDownPoint != null) {
                    int oldOffset = this.getScrollX();
                    float difX = mDownPoint.x - x ;
                    // 일정 범위 이상 모션인 경우에만 list scroll 가능
                    if (Math.abs(difX) < 5.0f) {
                        return true;
                    }
                    // Clearing the down point here is what makes a drag end without a click.
                    mDownPoint = null;
                    // Dragging right at the left edge, or left at the right edge, releases the
                    // gesture and returns false so the outer view hands it back to its parent.
                    if (oldOffset <= 0) {
                        if (difX < 0) {
                            mIsFocus = false;
                            return false;
                        }
                    }
                    else if (oldOffset >= mMaxScrollX) {
                        if (difX > 0) {
                            mIsFocus = false;
                            return false;
                        }
                    }
                    mIsFocus = true;
                }
            }
            // The superclass still sees the event so that it scrolls and settles as a
            // HorizontalScrollView.
            result = super.onTouchEvent(ev);
            return result;
        }
    }


    /**
     * Records the bounds it is given by layout(), so a tap can be hit-tested against it in
     * container coordinates; its child ImageView is placed by hand in getThumbnailView.
     */
    private class ThumbnailLayout extends ViewGroup {
        private android.graphics.Rect layoutRect = new android.graphics.Rect();

        public ThumbnailLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layoutRect.left = l;
            layoutRect.top = t;
            layoutRect.right = r;
            layoutRect.bottom = b;
        }

        public android.graphics.Rect getLayoutRect() {
            return layoutRect;
        }
    }

    /**
     * The file name, caption and subcaption come from one photo-N property; thumbnail is filled
     * lazily and recycled in release.
     */
    private class PhotoItem {
        String fileName;
        Bitmap thumbnail;
        String caption;
        String subcaption;
    }

    protected interface OnHorizontalItemClickListener {
        public abstract void onItemClick(View parent, View child, int position);
    }

    /**
     * Builds one full-screen page per photo, taking the full-size bitmap from the soft-reference
     * cache or loading it again.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        private PhotoPagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mPhotoItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = new ViewGroup(getContext()) {
                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) { }
            };

            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Each page is laid out at its own horizontal slot: position 2 on a 1080-pixel display
            // starts at x 2160.
            int layoutX = mFullWidth * position;
            layout.addView(iv);
            iv.layout(0, 0, mFullWidth, mFullHeight);
            PhotoItem item = mPhotoItems.get(position);
            Bitmap b = null;
            // A full-size bitmap is loaded once per file name, and again once its soft reference
            // has been cleared.
            if (mMaxSizeBitmap.containsKey(item.fileName)) {
                SoftReference<Bitmap> bRef = mMaxSizeBitmap.get(item.fileName);
                b = bRef.get();
            }
            if (b == null) {
                PapyrusImage pImg = mResourceLoader.loadImage(item.fileName);
                if (pImg != null) {
                    b = pImg.getBitmap();
                    mMaxSizeBitmap.put(item.fileName, new SoftReference<Bitmap>(b));
                }
            }

            iv.setImageBitmap(b);
            // The position is used as the tag so that PhotoPager can find the current page's image
            // with findViewWithTag.
            iv.setTag(position);

            PropMap props = getObject().getProps();
            BKCaptionView captionView = new BKCaptionView(getContext());
            // The caption view gets the full width before its text is set; it is then moved to the
            // bottom with the height it reports. Example: a 1920-pixel display and a caption
            // height of 200 place it at y 1720.
            captionView.setRect(new Rect(0.0f, 0.0f, mFullWidth, mFullHeight));
            captionView.setCaptionText(item.caption);
            captionView.setGravity(Gravity.CENTER);
            captionView.setCaptionTextSize(props.getFloat("caption-size"));

            captionView.setSubcaptionText(item.subcaption);
            captionView.setSubcaptionTextSize(props.getFloat("subcaption-size"));

            captionView.setCaptionTextColor(mCaptionColor);
            captionView.setSubcaptionTextColor(mSubcaptionColor);

            captionView.setBackgroundColor(mCaptionBgColor);
            int captionH = (int)captionView.getCaptionHeight();
            layout.addView(captionView);
            captionView.setRect(new Rect(0.0f, mFullHeight - captionH, mFullWidth, captionH));
            layout.layout(layoutX, 0, mFullWidth + layoutX, mFullHeight);
            ((ViewPager) container).addView(layout, 0);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            // Each page object returned by instantiateItem is the page view itself.
            return pager == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Treats a touch as a click when the up lands within 50 px of the down on both axes, and
     * passes the current page's image view to the listener. Every event is still passed to
     * ViewPager, so swipes keep working.
     */
    private class PhotoPager extends ViewPager {
        private int tolerance = 50;
        private float pointX, pointY;
        private OnClickListener onClickListener;
        private boolean eventHolding = false;

        public PhotoPager(Context context) {
            super(context);
        }

        public void setOnClickListener(OnClickListener l) {
            onClickListener = l;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            View v = findViewWithTag(getCurrentItem());
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    pointX = ev.getX();
                    pointY = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Example: a down at x 300 and an up at 340 fall within tolerance, while an up
                    // at 360 does not.
                    boolean isSameX = pointX + tolerance > ev.getX() && pointX - tolerance < ev.getX();
                    boolean isSameY = pointY + tolerance > ev.getY() && pointY - tolerance < ev.getY();
                    if (isSameX && isSameY && onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                }
            }

            return super.onTouchEvent(ev);
        }
    }
}
