/*
 * Builds a contents screen inside a page object: a title image, two tab buttons and, below them,
 * two stacked lists with only one visible at a time. The first tab shows an expandable chapter
 * list built from SharedInfo's group and child items; tapping a leaf row writes its offset into
 * the object's props and hands the object to the event listener. The second tab shows a list whose
 * rows are SBML pages loaded from file names and cached by name. Child views are built only when
 * an event listener is set. All touch input reaches the lists through onRelayedTouchEvent, which
 * translates coordinates and picks the selected tab's list, because both list classes refuse
 * ordinary touch events.
 */
package net.jalsavo.man.sample.galaxys4.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.jalsavo.man.sample.galaxys4.R;
import net.jalsavo.man.sample.galaxys4.SharedInfo;
import net.jalsavo.man.sample.galaxys4.widget.ContentItem;
import net.jalsavo.man.sample.galaxys4.widget.ContentListAdapter;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectEventListener;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTouchListener;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.PropMap;

public class ContentsObjectView extends PapyrusObjectView implements PapyrusTouchListener, ContentsTabButton.Delegate {
    /**
     * One list of child items per group, indexed in step with mArrGroupItems, and passed together
     * with it to ObjectListAdapter.
     */
    private ArrayList<ArrayList<ContentItem>> mArrChildItems;
    private ArrayList<ContentItem> mArrGroupItems;

    private ContentsListView mTab0List;
    private MovieListView mTab1List;
    private ContentsTabButton mTab0Button;
    private ContentsTabButton mTab1Button;
    private ImageView mTitleIV;
    /**
     * Object width divided by background image width. It stays 0 when the image fails to load,
     * which puts the list at x 0 and makes its bottom the full object height.
     */
    private float mBgScale = 0.0f;

    private ObjectListAdapter mTab0Adapter;
    private MovieListAdapter mTab1Adapter;
    /**
     * Index of the one expanded chapter group, or -1 when all are collapsed. The group click
     * handler keeps it current and refreshListView reads it.
     */
    private int mExpandGroupId0 = -1;
    /**
     * Flips between 1 and -1 on each refreshListView call, so the one-pixel nudge scrolls go back
     * and forth instead of drifting.
     */
    private int mDistance = 1;

    private int mPart2ItemWidth;
    private int mPart2ItemHeight;

    /**
     * Text sizes in pixels, chosen once in the constructor by screen diagonal and applied by
     * ObjectListAdapter.
     */
    private int mChapterSize;
    private int mMainTitleSize;
    private int mSubTitleSize;
    private BitmapDrawable mArrowDown;
    private BitmapDrawable mArrowUp;


    public ContentsObjectView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
        super(context, object, objectHelper);


        //background image
        PapyrusImage bgImage = mResourceLoader.loadImage("cont_bg.png");

        if (bgImage != null) {
            setBackgroundDrawable(bgImage.getBitmapDrawable());
            // Example: object width 1080 and image width 540 give 2.0. The list then starts 12 * 2
            // = 24 px from the left, and its bottom is 31 * 2 = 62 px above the object's bottom.
            mBgScale = object.getRect().width / bgImage.getWidth();

        }

        mArrowDown = mResourceLoader.loadBitmapDrawable("cont_arrow_down.png");
        mArrowUp = mResourceLoader.loadBitmapDrawable("cont_arrow_up.png");

        mPart2Views = new HashMap<String, Part2SbmlView>();

        mPart2Datas = new ArrayList<String>();

        // Eight file names, contents_1.sbml to contents_8.sbml, one per row of the second tab;
        // MovieListAdapter's count is this list's size.
        for (int i = 0; i < 8; i++) {
            mPart2Datas.add("contents_" + (i + 1) + ".sbml");
        }


        Resources res = getContext().getResources();

        DisplayMetrics dm = BaseKit.getInstance().getDisplayMetrics();

        // Pixels divided by dots per inch give each side in inches, and the diagonal is the square
        // root of their squared sum. Example: 1080 x 1920 px at 440 dpi gives about 2.45 and 4.36
        // inches and a diagonal near 5.0, so the last branch is taken.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

        double screenSize = Math.sqrt(x + y); // 屏幕尺寸

        // Diagonals over 9 use the _10 sizes, those over 6.5 up to 9 use the _6 sizes, and the
        // rest use the default sizes.
        if (screenSize > 9) {
            //10인치
            mChapterSize = res.getDimensionPixelSize(R.dimen.contentsview_chapter_10);
            mMainTitleSize = res.getDimensionPixelSize(R.dimen.contentsview_title_10);
            mSubTitleSize = res.getDimensionPixelSize(R.dimen.contentsview_subtitle_10);

        } else if (screenSize > 6.5) {
            //6인치
            mChapterSize = res.getDimensionPixelSize(R.dimen.contentsview_chapter_6);
            mMainTitleSize = res.getDimensionPixelSize(R.dimen.contentsview_title_6);
            mSubTitleSize = res.getDimensionPixelSize(R.dimen.contentsview_subtitle_6);

        } else {
            mChapterSize = res.getDimensionPixelSize(R.dimen.contentsview_chapter);
            mMainTitleSize = res.getDimensionPixelSize(R.dimen.contentsview_title);
            mSubTitleSize = res.getDimensionPixelSize(R.dimen.contentsview_subtitle);
        }


        // Clears the flag that lets a ViewGroup skip its own onDraw.
        setWillNotDraw(false);
    }



    /**
     * Arrow bitmaps are recycled outright. The title bitmap is first detached from its ImageView
     * so the view no longer refers to it. Then the file-name list is emptied, the second list
     * drops its adapter, each cached Part2SbmlView is released, and the base release runs last.
     */
    @Override
    public void release() {
        if ( mArrowDown != null ) {
            Bitmap bmp = mArrowDown.getBitmap();
            if ( bmp != null ) {
                bmp.recycle();
            }
        }

        if ( mArrowUp != null ) {
            Bitmap bmp = mArrowUp.getBitmap();
            if ( bmp != null ) {
                bmp.recycle();
            }
        }

        Drawable title = mTitleIV != null ? mTitleIV.getDrawable() : null;
        if ( title != null && title instanceof BitmapDrawable ) {
            Bitmap titleBmp = ((BitmapDrawable)title).getBitmap();
            mTitleIV.setImageDrawable(null);
            if ( titleBmp != null ) {
                titleBmp.recycle();
            }
        }
        mPart2Datas.clear();

        mTab1List.setAdapter(null);

        Collection<Part2SbmlView> values = mPart2Views.values();

        for(Part2SbmlView view : values) {
            view.release();
        }

        super.release();
    }


    /**
     * The base call runs first, then initializeView builds every child view, so the tabs, lists
     * and listRect exist only after this call. Touch relay and tab switching depend on them.
     */
    @Override
    public void setObjectEventListener(PapyrusObjectEventListener objectEventListener) {
        super.setObjectEventListener(objectEventListener);
        initializeView(mObjectHelper);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Takes the full size offered by both specs whatever their mode, and measures each child that
     * is not GONE with the same specs. Child positions come from the explicit layout() calls in
     * initializeView and refreshListView.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Makes expandIndex the only expanded group (-1 collapses all), refreshes the adapter, then
     * forces a layout and redraw. When a group is open, its last child sits at flat position group
     * index + child count, because every group before it is collapsed. If that lies below the last
     * visible row, the list scrolls to it while keeping the group header, the bound position, on
     * screen. Example: group 3 with 4 children gives position 7; with rows 0 to 5 visible, it
     * scrolls.
     */
    private void refreshListView(ContentsListView listView, ObjectListAdapter adapter, int expandIndex) {
        int cnt = adapter.getGroupCount();

        for (int i = 0; i < cnt; i++) {
            if ( i == expandIndex ) {
                listView.expandGroup(i);
            }
            else {
                listView.collapseGroup(i);
            }
        }

        // 리스트 뷰 갱신
        adapter.notifyDataSetChanged();
        // Nothing else lays the list out, so a 1px change of its bounds makes it show the new rows.
        listView.layout(listRect.left, listRect.top - 1, listRect.right, listRect.bottom + 1);
        listView.layout(listRect.left, listRect.top, listRect.right, listRect.bottom);

        // A one-pixel scroll with zero duration whose direction flips each call, so repeated
        // refreshes leave the scroll position where it was.
        listView.smoothScrollBy(mDistance, 0);
        mDistance *= -1;

        if ( mExpandGroupId0 >= 0 ) {

            int lastPosition = listView.getLastVisiblePosition();
            int lastChildPos = mExpandGroupId0 + adapter.getChildrenCount(mExpandGroupId0);
            if (lastChildPos > lastPosition) {
                listView.smoothScrollToPosition(lastChildPos, mExpandGroupId0);
            }
        }
    }

    /**
     * Lays the view out top to bottom, with y tracking the next free row: title image, tab buttons
     * at y, and both lists at listRect below. Every size is scaled from an image's pixel size to
     * the object's width.
     */
    private void initializeView(PapyrusObjectHelper objectHelper) {
        Context context = getContext();

        net.jalsavo.papyrus.sbml.Rect displayRect = getObject().getRect();

        int y = 0;

        PapyrusImage titleImage = mResourceLoader.loadImage("cont_title.png");

        if ( titleImage != null ) {
            //title image

            mTitleIV = new ImageView(context);

            // The title is stretched to the object width and keeps its aspect ratio. Example:
            // width 1080 and a 540 x 100 image give scale 2 and height 200, so the tabs start at y
            // 200.
            float width = displayRect.width;
            float scale = (displayRect.width / titleImage.getWidth());
            float height = titleImage.getHeight() * scale;



            mTitleIV.setScaleType(ImageView.ScaleType.FIT_XY);
            mTitleIV.setImageBitmap(titleImage.getBitmap());
            addView(mTitleIV);
            mTitleIV.setLayoutParams(new ViewGroup.LayoutParams((int)width, (int)height));
            mTitleIV.layout(0, 0, (int)width, (int)height);


            y = (int) height;
        }


        BitmapDrawable tab0Image = mResourceLoader.loadBitmapDrawable("cont_chapter_tab_1.png");
        // Integer math: width 1080 gives 1080 * 389 / 1056 = 397 px for the first tab, and the
        // second tab takes the remaining 683 px.
        int tab0W = ((int)displayRect.width * 389) / 1056;

        float tab0scale = (float)(tab0W) / tab0Image.getIntrinsicWidth();
        int tab0h = (int)(tab0Image.getIntrinsicHeight() * tab0scale);


        mArrGroupItems = SharedInfo.getContentGroupItems();
        mArrChildItems = SharedInfo.getContentChildItems();


        // The tab image is loaded only to read its size; its bitmap is recycled right away, so
        // tab0Image must not be drawn after this line.
        tab0Image.getBitmap().recycle();

        int listX = (int)(mBgScale * 12);
        // The lists start 154 image pixels, scaled by tab0scale, below y, the bottom of the title;
        // the offset is not measured from the bottom of the tabs.
        int listY = y + (int)(154 * tab0scale);
        int listW = (int)displayRect.width - listX;
        int listH = (int)displayRect.height - (int)(mBgScale * 31);

        BitmapDrawable part2ItemDrawable = mResourceLoader.loadBitmapDrawable("part2_1.jpg");
        // Half the width between listX and the right edge listW; example: listX 24 and listW 1056
        // give 516 px. The height follows part2_1.jpg's aspect ratio.
        mPart2ItemWidth = (listW - listX) / 2;
        float itemScale = (float)mPart2ItemWidth / part2ItemDrawable.getIntrinsicWidth();
        mPart2ItemHeight = (int)(part2ItemDrawable.getIntrinsicHeight() * itemScale);

        part2ItemDrawable.getBitmap().recycle();

        // Rect takes left, top, right and bottom, so listW and listH act as the right and bottom
        // edges. Example: width 1080, height 1800, mBgScale 2, y 200 and tab0scale 0.5 give
        // Rect(24, 277, 1056, 1738). ObjectListAdapter reads listRect in its constructor, so this
        // assignment must come first.
        listRect = new Rect(listX, listY, listW, listH);

        // 리스트 adaptor
        mTab0Adapter = new ObjectListAdapter(getContext(), mArrGroupItems, mArrChildItems, R.layout.contentsview_title_list_item, R.layout.contentsview_subtitle_list_item, ContentListAdapter.CHAPTER_1);
        mTab1Adapter = new MovieListAdapter();

        mTab0List = new ContentsListView(context);

        // No built-in group indicator or dividers; ObjectListAdapter sets its own arrow images.
        mTab0List.setGroupIndicator(null);
        mTab0List.setDividerHeight(0);
        mTab0List.setScrollingCacheEnabled(true);
        mTab0List.setCacheColorHint(Color.TRANSPARENT);
        mTab0List.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, listH));

        mTab0List.setAdapter(mTab0Adapter);
        addView(mTab0List);

        mTab1List = new MovieListView(context);
        mTab1List.setDivider(new ColorDrawable(Color.rgb(0xcc, 0xcc, 0xcc)));
        mTab1List.setDividerHeight(1);
        mTab1List.setScrollingCacheEnabled(false);
        mTab1List.setCacheColorHint(Color.TRANSPARENT);
        mTab1List.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, listH));

        mTab1List.setAdapter(mTab1Adapter);

        // The second list starts hidden to match the first tab being selected at the end of
        // initializeView.
        mTab1List.setVisibility(View.INVISIBLE);

        addView(mTab1List);

        // Group rows with no children navigate straight to their offset. Other groups toggle:
        // clicking the open group closes it, and clicking another opens it and mExpandGroupId0
        // follows; then refreshListView applies the state. Returning true stops
        // ExpandableListView's own expand or collapse, so only refreshListView changes expansion
        // here. Exceptions are printed and the click is still consumed.
        mTab0List.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                try {
                    int childCnt = mTab0Adapter.getChildrenCount(groupPosition);
                    if ( childCnt == 0 ) {
                        long offset = ((ContentItem)mTab0Adapter.getGroup(groupPosition)).offset;
                        goToPageOffset(offset);
                    }
                    else {
                        ContentItem item = (ContentItem)mTab0Adapter.getGroup(groupPosition);

                        if (mExpandGroupId0 == groupPosition) {
                            item.isExpanded = false;
                            mExpandGroupId0 = -1;
                        }
                        else {
                            item.isExpanded = true;
                            mExpandGroupId0 = groupPosition;
                        }

                        refreshListView(mTab0List, mTab0Adapter, mExpandGroupId0);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;


            }
        });

        // A child tap always navigates to the child's offset; returning false leaves the click
        // unmarked as handled.
        mTab0List.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                long offset = ((ContentItem)mTab0Adapter.getChild(groupPosition, childPosition)).offset;
                goToPageOffset(offset);

                return false;
            }
        });


        // Whenever a group expands, every other group is collapsed, and the list bounds are nudged
        // by a pixel and back to force a redraw.
        mTab0List.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                try {

                    int cnt = mTab0Adapter.getGroupCount();

                    for (int i = 0; i < cnt; i++) {
                        if (i != groupPosition) {
                            mTab0List.collapseGroup(i);
                        }

                    }


                    // Re-layout with a 1px change to force the list to redraw.
                    mTab0List.layout(listRect.left, listRect.top - 1, listRect.right, listRect.bottom + 1);
                    mTab0List.layout(listRect.left, listRect.top, listRect.right, listRect.bottom);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


        mTab0List.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Each time a group collapses, the list scrolls 100 px toward the top with zero
                // duration.
                mTab0List.smoothScrollBy(-100, 0);
            }
        });

        // Create tab0 button.
        PropMap tab0Map = new PropMap();
        // The type prop tells onItemClicked which tab was pressed: "0" means the chapter list, and
        // any other value means the second list.
        tab0Map.put("type", "0");
        tab0Map.put("normal-image", "cont_chapter_tab_1.png");
        tab0Map.put("focused-image", "cont_chapter_tab_1_focus.png");
        tab0Map.put("selected-image", "cont_chapter_tab_1_focus.png");


        net.jalsavo.papyrus.sbml.Object btn0Obj = new net.jalsavo.papyrus.sbml.Object("tab0", new net.jalsavo.papyrus.sbml.Rect(0, y, tab0W, tab0h),getObject().getNode(), tab0Map);
        mTab0Button = new ContentsTabButton(context, btn0Obj, objectHelper);
        mTab0Button.setOnDelegate(this);
        addView(mTab0Button);
        // Explicit bounds matching the Rect given to the button's object: x from 0 to tab0W, y
        // from y to y + tab0h.
        mTab0Button.layout(0, y, tab0W, y + tab0h);

        // Create tab1 button.
        PropMap tab1Map = new PropMap();
        tab1Map.put("type", "1");
        tab1Map.put("normal-image", "cont_chapter_tab_2.png");
        tab1Map.put("focused-image", "cont_chapter_tab_2_focus.png");
        tab1Map.put("selected-image", "cont_chapter_tab_2_focus.png");

        // Fills the rest of the width, so the two tabs together span the object width.
        int tab1W = (int)displayRect.width - tab0W;

        net.jalsavo.papyrus.sbml.Object btn1Obj = new net.jalsavo.papyrus.sbml.Object("tab0", new net.jalsavo.papyrus.sbml.Rect(tab0W, y, tab1W, tab0h), getObject().getNode(),tab1Map);
        mTab1Button = new ContentsTabButton(context, btn1Obj, objectHelper);
        mTab1Button.setOnDelegate(this);
        addView(mTab1Button);
        mTab1Button.layout(tab0W, y, tab0W + tab1W, y + tab0h);

        Log.e("@@@@", "TOP :::  "+ listRect.top + ", listRect.bottom : "+ listRect.bottom);

        mTab1List.layout(listRect.left, listRect.top, listRect.right, listRect.bottom);
        mTab0List.layout(listRect.left, listRect.top, listRect.right, listRect.bottom);

        // Starts on the first tab; onRelayedTouchEvent routes to the chapter list while this
        // button is selected.
        mTab0Button.setSelected(true);

    }

    /**
     * Stores the offset as a decimal string under "offset" in this object's own props and passes
     * the object to the listener's setAction. The props change even when no listener is set.
     */
    private void goToPageOffset(long offset) {
        net.jalsavo.papyrus.sbml.Object object = getObject();
        PropMap map = object.getProps();
        map.put("offset", Long.toString(offset));

        if (mObjectEventListener != null) {
            mObjectEventListener.setAction(this, object);
        }
    }

    /**
     * Expandable chapter list that ignores ordinary touch dispatch and is driven only through
     * onRelayedTouchEvent from the outer view.
     */
    private class ContentsListView extends ExpandableListView {
        private PointF mDownPoint;
        private boolean mIsListScrolled = false;

        public ContentsListView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        /**
         * Every event goes to the list's own handling first. The first MOVE after DOWN decides the
         * gesture: a horizontal move over 10 px that beats the vertical move cancels the list
         * gesture and returns false, leaving it to the caller. Anything else claims the gesture,
         * and later MOVEs return true. mDownPoint is cleared at that first MOVE, so the decision
         * is made once per gesture. UP returns false when it lands outside every row; other
         * actions reset the state and return true.
         */
        public boolean onRelayedTouchEvent(MotionEvent event) {

            boolean handled = false;

            int action = event.getAction();
            super.onTouchEvent(event);

            Log.e("MOTIONEVENT", "@@@  " + action);

            if ( action == MotionEvent.ACTION_DOWN) {
                mDownPoint = new PointF(event.getX(), event.getY());
                mIsListScrolled = false;
                handled = false;

            } else if (MotionEvent.ACTION_MOVE == action) {

                if (mIsListScrolled == true) {
                    handled = true;
                } else {
                    if (mDownPoint != null) {
                        float dX = event.getX() - mDownPoint.x;
                        float dY = event.getY() - mDownPoint.y;
                        mDownPoint = null;
                        // Example: dX 15 with dY 4 cancels; dX 8 with dY 2 claims the scroll
                        // because 8 is not over 10.
                        if (Math.abs(dX) > Math.abs(dY) && Math.abs(dX) > 10) {
                            handled = false;
                            mIsListScrolled = false;
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(event);
                        } else {
                            handled = true;
                            mIsListScrolled = true;
                        }
                    }
                }

            } else if (MotionEvent.ACTION_UP == action) {
                mIsListScrolled = false;
                handled = true;

                if ( mDownPoint != null) {

                    mDownPoint = null;
                }

                // pointToPosition gives INVALID_POSITION when the point is over no row.
                if (pointToPosition( (int)(event.getX()) , (int)(event.getY()) ) == INVALID_POSITION ) {
                    return false;
                }


            } else {
                handled = true;
                mIsListScrolled = false;
                mDownPoint = null;
            }

            return handled;
        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }
            }
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * File names of the second tab's rows, in row order; filled in the constructor and cleared in
     * release.
     */
    private ArrayList<String> mPart2Datas;
    /**
     * Loaded pages keyed by file name, filled on first use by getPart2View and released in
     * release.
     */
    private HashMap<String, Part2SbmlView> mPart2Views;
    /**
     * List bounds in this view's coordinates, set in initializeView. Both lists are laid out from
     * it, list rows are sized from it and touches are routed by it.
     */
    Rect listRect;


    /**
     * SBML page shown as a row of the second list; like the lists, it ignores ordinary touches and
     * takes only relayed ones.
     */
    private class Part2SbmlView extends PapyrusSbmlView {
        public Part2SbmlView(Context context, PapyrusResourceLoader resourceLoader) {
            super(context, resourceLoader);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        public boolean onRelayedTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }

    }

    /**
     * List of SBML pages for the second tab. Besides scrolling itself, it forwards touches to the
     * pages in its rows and cancels their touches once the list starts scrolling.
     */
    private class MovieListView extends ListView {

        private PointF mDownPoint;
        private boolean mIsListScrolled = false;

        public MovieListView(Context context) {
            super(context);
            setWillNotDraw(false);
            setOnScrollListener(null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        /**
         * Forwards the event to every Part2SbmlView in the row under the touch. The row's child
         * index is its adapter position minus the first visible position, and a negative position
         * (no row) forwards nothing.
         */
        private void sendTouchEventToChild(int motionPosition, final MotionEvent event) {

            if ( motionPosition >= 0 ) {
                ViewGroup container = (ViewGroup)getChildAt(motionPosition - getFirstVisiblePosition());
                for (int i = 0; i < container.getChildCount(); i++) {
                    final View child = container.getChildAt(i);
                    if (child instanceof Part2SbmlView) {
                        ((Part2SbmlView) child).onRelayedTouchEvent(event);
                    }
                }
            }
        }

        /**
         * Turns the event into ACTION_CANCEL in place and sends it to the pages of every visible
         * row, not just the touched one.
         */
        private void sendTouchEventCancelToChild(final MotionEvent event) {
            event.setAction(MotionEvent.ACTION_CANCEL);

            final int childLen = getChildCount();

            for(int i = 0; i < childLen; i++) {
                ViewGroup container = (ViewGroup)getChildAt(i);
                for (int j = 0; j < container.getChildCount(); j++) {
                    final View child = container.getChildAt(j);

                    if (child instanceof Part2SbmlView) {
                        ((Part2SbmlView) child).onRelayedTouchEvent(event);
                    }
                }
            }
        }

        /**
         * Follows the chapter list's relay with the same 10 px horizontal test, and also feeds the
         * pages. A copy of the event with its y set to 10 goes to the row under DOWN and UP. A
         * cancel goes to all rows when the gesture turns horizontal, when a vertical scroll moved
         * over 5 px on either axis, or on any other action. The copy is recycled on every return
         * path.
         */
        public boolean onRelayedTouchEvent(MotionEvent event) {
            // Masked action code.
            int cmd = event.getAction() & MotionEvent.ACTION_MASK;

            super.onTouchEvent(event);
            boolean handled = false;

            int x = (int)event.getX();
            int y = (int)event.getY();

            // Row under the touch at the event's own point, found before the copy's y is moved to
            // 10.
            int motionPosition = pointToPosition(x, y);
            MotionEvent dummyEvent = MotionEvent.obtain(event);
            dummyEvent.setLocation(x, 10);


            if ( cmd == MotionEvent.ACTION_DOWN) {
                mDownPoint = new PointF(event.getX(), event.getY());
                mIsListScrolled = false;
                handled = false;
                sendTouchEventToChild(motionPosition, dummyEvent);

            } else if (MotionEvent.ACTION_MOVE == cmd) {

                if (mIsListScrolled == true) {
                    super.onTouchEvent(event);
                    handled = true;
                } else {
                    if (mDownPoint != null) {
                        float dX = event.getX() - mDownPoint.x;
                        float dY = event.getY() - mDownPoint.y;
                        mDownPoint = null;
                        if (Math.abs(dX) > Math.abs(dY) && Math.abs(dX) > 10) {
                            handled = false;
                            mIsListScrolled = false;
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(event);
                            sendTouchEventCancelToChild(dummyEvent);
                        } else {
                            handled = true;
                            mIsListScrolled = true;
                            super.onTouchEvent(event);
                            // Example: dX 3 with dY 4 keeps the pages' touch alive; dY 6 cancels
                            // it.
                            if(Math.abs(dX) > 5 || Math.abs(dY) > 5) {
                                sendTouchEventCancelToChild(dummyEvent);
                            }
                        }
                    }
                }

            } else if (MotionEvent.ACTION_UP == cmd) {
                mIsListScrolled = false;
                handled = true;
                if ( mDownPoint != null) {

                    mDownPoint = null;
                }

                // An UP outside every row returns false without forwarding the UP to a page.
                if (pointToPosition( (int)(event.getX()) , (int)(event.getY()) ) == INVALID_POSITION ) {
                    dummyEvent.recycle();
                    return false;
                }

                sendTouchEventToChild(motionPosition, dummyEvent);

            } else {
                handled = true;
                mIsListScrolled = false;
                mDownPoint = null;
                sendTouchEventCancelToChild(dummyEvent);
            }

            dummyEvent.recycle();
            return handled;
        }

        /**
         * Whatever listener is passed, this installs one that cancels the pages' touches when a
         * touch scroll begins; the constructor calls it with null to install it.
         */
        @Override
        public void setOnScrollListener(OnScrollListener l) {

            OnScrollListener listener = new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                        long downTime = System.currentTimeMillis();
                        // A synthetic cancel at (0, 10) with zero meta state, recycled after being
                        // sent.
                        MotionEvent event = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, 0, 10, 0);
                        sendTouchEventCancelToChild(event);
                        event.recycle();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            };

            super.setOnScrollListener(listener);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }
            }
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * Adapter for the second list: one row per file name, each holding the cached page for that
     * name.
     */
    private class MovieListAdapter extends BaseAdapter {
        MovieListAdapter() {
        }

        @Override
        public int getCount() {
            return mPart2Datas.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView after removing its old page. The container's onLayout is empty, so
         * the page keeps the bounds set by child.layout here. The row is mPart2ItemHeight tall,
         * while the page is laid out at its own page-layout height rounded up; example: 812.3
         * gives 813.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int listWidth = listRect.right - listRect.left;

            ViewGroup layout = (ViewGroup) convertView;
            if ( layout == null ) {
                layout = new ViewGroup(getContext()) {
                    @Override
                    protected void onLayout(boolean changed, int l, int t, int r, int b) {

                    }
                };
            } else {
                layout.removeAllViews();
            }



            layout.setLayoutParams(new AbsListView.LayoutParams(listWidth, mPart2ItemHeight));

            String fileName = mPart2Datas.get(position);

            Part2SbmlView child = getPart2View(fileName, listWidth);
            int childHeight = (int)Math.ceil(child.getPageLayout().height);
            child.setLayoutParams(new ViewGroup.LayoutParams(listWidth, childHeight));


            child.layout(0, 0, listWidth, childHeight);
            layout.addView(child);

            return layout;
        }

        /**
         * Returns the cached page for a file name, or creates one, points its object factory at
         * this view's listener, loads the file at contentWidth and caches it. A load that throws
         * is printed and the view is cached anyway, so the file is not loaded again.
         */
        private Part2SbmlView getPart2View(String part2FileName, int contentWidth) {
            Part2SbmlView view = mPart2Views.get(part2FileName);

            if ( view == null ) {
                view = new Part2SbmlView(getContext(), mResourceLoader);
                view.getObjectViewFactory().setObjectEventListener(mObjectEventListener);

                try {
                    view.loadFile(part2FileName, contentWidth);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                mPart2Views.put(part2FileName, view);
            }

            return view;
        }
    }



    /**
     * Chapter list adapter that forces row heights and text sizes onto the views built by
     * ContentListAdapter.
     */
    private class ObjectListAdapter extends ContentListAdapter {
        int groupHeight;
        int itemWidth;
        int childHeight;


        public ObjectListAdapter(Context c, ArrayList<ContentItem> arrGroupList, ArrayList<ArrayList<ContentItem>> arrChildList, int parentViewLayout, int childViewLayout, int nChapter) {

            super(c, arrGroupList, arrChildList, parentViewLayout, childViewLayout, nChapter);

            // Child rows get the length "0.1cw" as resolved by the object helper, and group rows
            // 1.5 times that; example: 108 px children give 162 px groups. itemWidth is the list
            // width from listRect.
            childHeight = (int)mObjectHelper.resolveLength("", "0.1cw");
            groupHeight = (int)(childHeight * 1.5);
            itemWidth = listRect.right - listRect.left;
        }



        /**
         * Sets the group height on both the inner itemLayout and the row. The arrow shows only for
         * groups with children, up when expanded and down otherwise. The chapter and main title
         * texts get pixel sizes.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);

            View itemLayout = v.findViewById(R.id.itemLayout);
            ViewGroup.LayoutParams lp = itemLayout.getLayoutParams();
            lp.height = groupHeight;
            itemLayout.setLayoutParams(lp);

            ImageView arrow = (ImageView)v.findViewById(R.id.itemArrow);
            if ( getChildrenCount(groupPosition) > 0 ) {
                arrow.setImageDrawable(isExpanded ? mArrowUp : mArrowDown);
                arrow.setVisibility(View.VISIBLE);
            }
            else {
                arrow.setVisibility(View.INVISIBLE);
            }


            //textsize chapter = mChapterSize, title = mMainTitleSize

            TextView chapter = (TextView)v.findViewById(R.id.chapterText);
            chapter.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChapterSize);

            TextView title = (TextView)v.findViewById(R.id.titleText);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMainTitleSize);

            v.setWillNotDraw(false);

            v.setLayoutParams(new android.widget.AbsListView.LayoutParams(itemWidth, groupHeight));

            return v;
        }

        /**
         * Same as the group row but with childHeight, no arrow and the subtitle size for the title
         * text.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            View itemLayout = v.findViewById(R.id.itemLayout);
            ViewGroup.LayoutParams lp = itemLayout.getLayoutParams();
            lp.height = childHeight;
            itemLayout.setLayoutParams(lp);

            TextView chapter = (TextView)v.findViewById(R.id.chapterText);
            chapter.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChapterSize);

            TextView title = (TextView)v.findViewById(R.id.titleText);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSubTitleSize);

            v.setWillNotDraw(false);

            v.setLayoutParams(new android.widget.AbsListView.LayoutParams(itemWidth, childHeight));

            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Events outside the object's rect are refused. Inside, the event's location is changed in
     * place to this view's coordinates and the event is offered to both tab buttons. Otherwise,
     * when x is within the list's horizontal span and y is at or below its top, the event is moved
     * again to list coordinates and sent to the selected tab's list; y has only that lower bound.
     * The caller's event keeps the changed location. Example: rect at (100, 50), touch at (150,
     * 400) and listRect left 24, top 277 give (26, 73) for the list.
     */
    @Override
    public boolean onRelayedTouchEvent(MotionEvent event) {

        boolean handled;
        float x = event.getX();
        float y = event.getY();
        net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
        if ((x < rect.x || x > rect.x + rect.width) || (y < rect.y || y > rect.y + rect.height)) {
            handled = false;

        } else {
            event.setLocation(x - rect.x, y - rect.y);

            if ( mTab0Button.onRelayedTouchEvent(event) || mTab1Button.onRelayedTouchEvent(event) ) {
                handled = true;
            } else {
                handled = false;

                x = event.getX();
                y = event.getY();

                if ( (listRect.left <= x && listRect.right >= x) && (listRect.top <= y) ) {
                    event.setLocation(event.getX() - listRect.left, event.getY() - listRect.top);

                    if (mTab0Button.isSelected()) {
                        handled = mTab0List.onRelayedTouchEvent(event);
                    } else {
                        handled = mTab1List.onRelayedTouchEvent(event);
                    }
                }
            }
        }

        return handled;
    }

    @Override
    public void onNotifyReloadProperty() {

    }

    /**
     * The pressed button's type prop picks which button is selected and which list is visible. The
     * hidden list is INVISIBLE, not GONE, so onMeasure still measures it.
     */
    @Override
    public void onItemClicked(net.jalsavo.papyrus.sbml.Object object) {
        if (object.getProps().get("type").equals("0")) {
            mTab0Button.setSelected(true);
            mTab1Button.setSelected(false);
            mTab0List.setVisibility(VISIBLE);
            mTab1List.setVisibility(INVISIBLE);
        } else {
            mTab0Button.setSelected(false);
            mTab1Button.setSelected(true);
            mTab0List.setVisibility(INVISIBLE);
            mTab1List.setVisibility(VISIBLE);
        }
        invalidate();
    }
}
