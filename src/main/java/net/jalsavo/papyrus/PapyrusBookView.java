/*
 * Shows a book as a horizontal strip of pages using 2 * cacheSize + 1 page views (three with the
 * default), kept in a PageViewBuffer by slot offset from the current page and given new page
 * indexes as the reader moves. Touches go first to the centered page view when the strip is at
 * rest or when a zoomed drag reverses, and otherwise feed a GestureDetector whose scroll, fling
 * and tap callbacks shift scrolledX. FlingRunnable animates scrolledX toward a target one frame at
 * a time. When it ends, reloadCacheViews picks the page under the center, reloadPage rotates or
 * refills the slots, and scrollIntoSlots snaps to that page. relocatePageView is the one place
 * that lays page views out from scrolledX, scrolledY and curPage, and size changes, setBook and
 * page jumps all go through it. reverseDirection mirrors the strip, so page p rests at -p * w
 * instead of p * w.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Scroller;

import net.jalsavo.papyrus.basekit.DisplayUtils;

public class PapyrusBookView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, PapyrusBookViewEventListener {
    protected static final String TAG = "Jalsavo";

    /**
     * Width and height of this view, recorded in onSizeChanged; they stay 0 until the first size
     * pass, so every offset derived from them is 0 before then.
     */
    protected int w, h;

    /**
     * Width of the whole strip, pages times w; 10 pages at w = 1080 give 10800.
     */
    protected int contentsW;

    /**
     * Half of w, rounded, added to scrolledX before dividing by w so the page whose slot covers
     * the view's center is chosen.
     */
    protected int halfW;
    protected PapyrusBook book;
    /**
     * Page count cached by setBook and zeroed by cleanUpCacheView; the frame loop, reloadPage and
     * scrollIntoSlots stop early while it is 0.
     */
    protected int itemCount;
    protected ProgressBar waitingSignal;

    /**
     * Holds the page views by slot offset from -cacheSize to cacheSize, with 0 being the page at
     * curPage; reloadPage rotates it instead of building new views.
     */
    protected PageViewBuffer<View> pageViewBuffer;
    protected View overlayView;

    /**
     * Passes the source to every slot; the views built in init received null, because the
     * mPageDataSource field is still null while the constructor runs.
     */
    public void setPageContentViewDataSource(PapyrusPageContentViewDataSource mPageDataSource) {
        this.mPageDataSource = mPageDataSource;

        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);
            pageView.setPageContentViewDataSource(this.mPageDataSource);
        }

    }

    /**
     * One animator is reused for every programmatic move; starting it again first removes any
     * pending frame.
     */
    protected FlingRunnable flingRunnable = new FlingRunnable();
    /**
     * Milliseconds used for every distance-based animation.
     */
    private int animationDuration = 350;
    /**
     * Page shown in slot 0; it stays Integer.MIN_VALUE until setBook sets it to 0.
     */
    protected int curPage = Integer.MIN_VALUE;
    /**
     * Page a move is heading for; onFling, onUp and the moveTo methods set it, and it can run
     * ahead of curPage while an animation is still going.
     */
    protected int targetPage = 0;
    /**
     * Horizontal offset of the strip: page p is at rest when scrolledX is p * w, or -p * w with
     * reverseDirection; scrolledY shifts every page vertically.
     */
    protected float scrolledX = 0, scrolledY = 0;
    /**
     * Farthest offset allowed, (pages - 1) * w, negated in reverse; 10 pages at w = 1080 give
     * 9720.
     */
    protected float scrollLimitX = 0;
    protected float targetScrolledX = 0;

    /**
     * Tap zones in pixels, set in onSizeChanged from the fractions below: taps left of
     * endOfLeftEdge or right of startOfRightEdge turn the page, and taps above endOfTopEdge on the
     * right can toggle a bookmark.
     */
    protected int endOfLeftEdge;
    protected int startOfRightEdge;
    protected int endOfTopEdge;
    protected float edgeTabArea = 0.15f;
    protected float edgeBookmarkArea = 0.15f;

    /**
     * When set, offsets and page positions are mirrored, so later pages lie to the left.
     */
    protected boolean reverseDirection = false;

    /**
     * Pages kept on each side of the current one; 1 yields three page views.
     */
    protected static final int DEF_CACHE_SIZE = 1;
    protected int cacheSize;

    /**
     * Drives scrolledX toward a target with a Scroller. It posts itself every 10 ms and each frame
     * applies, through trackMotionScroll, the change in the Scroller's x since the last frame.
     */
    protected class FlingRunnable implements Runnable {
        private Scroller scroller;
        private int lastFlingx;
        /**
         * True until the first start; isScrollFinished treats an animator that has never run as
         * finished.
         */
        private boolean scrollerNotRunAtAll;

        public FlingRunnable() {
            scroller = new Scroller(getContext());
            scrollerNotRunAtAll = true;
        }

        /**
         * Removing pending callbacks stops a restarted animation from running two frame loops at
         * once.
         */
        private void startCommon() {
            scrollerNotRunAtAll = false;
            removeCallbacks(this);
        }

        /**
         * A negative velocity starts at Integer.MAX_VALUE so the Scroller's x can fall within its
         * 0 to MAX_VALUE bounds. Each frame applies lastFlingx - x, so falling x pushes scrolledX
         * up and rising x pushes it down.
         */
        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0)
                return;

            startCommon();

            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            lastFlingx = initialX;
            scroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            post(this);
        }

        /**
         * The Scroller runs from 0 to -distance and each frame applies lastFlingx - x, so the
         * steps add up to +distance before clamping. With distance 1080, x reaching -1080 has
         * moved scrolledX by 1080.
         */
        public void startUsingDistance(int distance) {
            if (distance == 0)
                return;

            startCommon();

            lastFlingx = 0;
            scroller.startScroll(0, 0, -distance, 0, animationDuration);
            post(this);
        }

        /**
         * Cancels the next frame and forces the Scroller to finish. With scrollIntoSlots set it
         * then snaps to curPage, which animates again when the strip is off position.
         */
        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        /**
         * Finished means never started, or the Scroller is done and lastFlingx has been reset to
         * 0, which only the final frame of run does. A Scroller that is done but whose last frame
         * has not run still counts as busy.
         */
        public boolean isScrollFinished() {
            return scrollerNotRunAtAll || (scroller.isFinished() && (lastFlingx == 0));
        }

        private void endFling(boolean scrollIntoSlots) {
            scroller.forceFinished(true);

            if (scrollIntoSlots)
                PapyrusBookView.this.scrollIntoSlots(true);
        }

        @Override
        public void run() {
            // The frame runs on the thread of the view's message queue, and that thread's priority
            // is raised to the maximum on any frame where it differs.
            Thread t = Thread.currentThread();
            if (t.getPriority() != Thread.MAX_PRIORITY) {
                t.setPriority(Thread.MAX_PRIORITY);
            }

            // With no pages there is nothing to scroll; endFling still calls scrollIntoSlots,
            // which returns at once for the same reason.
            if (itemCount == 0) {
                endFling(true);
                return;
            }

            shouldStopFling = false;

            final Scroller scroller = this.scroller;

            // computeScrollOffset advances the Scroller to the current time and reports whether it
            // is still moving.
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();

            // Change since the previous frame; lastFlingx starts at the Scroller's initial x, so
            // the first step is measured from the start.
            int delta = lastFlingx - x;

            if (delta != 0) {
                trackMotionScroll(delta);
            }

            if (more && !shouldStopFling) {
                lastFlingx = x;
                postDelayed(this, 10);
            } else {
                Log.d(TAG, "run : end fling");
                // Resetting lastFlingx makes isScrollFinished true before the snap, so
                // scrollIntoSlots can start a new animation. reloadCacheViews first moves curPage
                // to the page under the center, so the snap goes to the nearest page rather than
                // to the page held before the move.
                lastFlingx = 0;

                reloadCacheViews();
                scrollIntoSlots(true);

                // The book menu is hidden after every completed animation.
                if (null != papyrusPageEventListener) {
                    papyrusPageEventListener.onBookMenuHide();
                }
            }
        }
    }

    /**
     * Cleared at the start of every frame and checked before the next one is scheduled.
     */
    private boolean shouldStopFling;

    public PapyrusBookView(Context context) {
        super(context);
        init(context);
    }

    public PapyrusBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PapyrusBookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Tracks drag reversal on zoomed pages. directionChanged is set once a drag crosses back over
     * its touch-down x, and directionChangedFirstTime makes sure the page view hears of that
     * reversal only once per gesture.
     */
    private boolean directionChanged;
    private boolean directionChangedFirstTime;
    private float touchDownX;
    private float direction;

    /**
     * Set when the current page view consumes a relayed event or when onFling starts a page move;
     * while it is set, onFling and onSingleTapConfirmed leave the gesture alone. It is cleared on
     * ACTION_DOWN when zoomed, and on every event otherwise.
     */
    protected boolean subViewTouchEventHolding;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();

        // Reversal is tracked only while the page is scaled above 1. Otherwise the tracking state
        // is reset on every event, so directionChanged stays false.
        float comicScale = PapyrusGlobalProperty.getInstance().getFloat(PapyrusGlobalProperty.SCALE_PROPERTY, 1.0f);

        if( comicScale > 1.0f ) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    directionChanged = false;
                    directionChangedFirstTime = true;

                    touchDownX = ev.getX();

                    direction = 0;
                    subViewTouchEventHolding = false;

                    break;

                case MotionEvent.ACTION_MOVE:
                    if( !directionChanged ) {
                        float diff = ev.getX() - touchDownX;

                        // A sign flip between the previous and the current offset from the down
                        // point marks a reversal. Down at 500 with moves to 520 and then 490 gives
                        // diffs 20 and -10, whose product is negative; the down point then moves
                        // to the current x.
                        if( direction * diff < 0 ) {
                            directionChanged = true;

                            touchDownX = ev.getX();
                        }

                        direction = diff;
                    }

                    break;
            }
        } else {
            directionChanged = false;
            directionChangedFirstTime = true;

            touchDownX = ev.getX();

            direction = 0;
            subViewTouchEventHolding = false;
        }

        boolean eventConsume = false;
        boolean subTouchProcessed = false;

        // Events are relayed to the page view when a zoomed drag has reversed, or when no
        // animation runs and the strip rests exactly on a page boundary. With w = 1080, scrolledX
        // 2160 leaves remainder 0 and relays, while 2200 does not.
        if( directionChanged || (flingRunnable.isScrollFinished() && ((int)(scrolledX % w) == 0)) ) { //   이벤트를 먼저 relay

            // While the book menu is shown, touches go only to this view's own gesture handling.
            if (papyrusPageEventListener == null || !papyrusPageEventListener.isBookMenuShown()) {

                PapyrusPageView subView = (PapyrusPageView) pageViewBuffer.getView(0);

                if (subView instanceof PapyrusTouchListener) {
                    PapyrusTouchListener papyrusTouchListener = (PapyrusTouchListener) subView;

                    // At the first reversal the page view gets a fresh ACTION_DOWN at the current
                    // point, so it starts its own gesture there. The strip is laid back onto
                    // curPage and the event goes no further.
                    if( directionChanged && directionChangedFirstTime ) {
                        long downTime = SystemClock.uptimeMillis();
                        long eventTime = SystemClock.uptimeMillis();

                        MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), 0);

                        papyrusTouchListener.onRelayedTouchEvent(downEvent);
                        downEvent.recycle();

                        // 중심 쪽으로 넘기는 것이 팔요
                        scrolledX = reverseDirection ? -curPage * w : curPage * w;
                        relocatePageView(scrolledX, scrolledY, false);

                        directionChangedFirstTime = false;

                        return true;
                    } else {
                        // The original event is relayed; if the page view consumes it, the paging
                        // gestures below are skipped for that event.
                        eventConsume = papyrusTouchListener.onRelayedTouchEvent(ev);

                        if(eventConsume) {
                            subViewTouchEventHolding = true;
                        }

                        subTouchProcessed = true;
                    }
                }
            }
        }


        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Send a cancel event to the current page view
                if( !subTouchProcessed ) {
                    // Only a page view that did not receive this very event gets the cancel, so
                    // one that handled the up is not cancelled after it.
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis();

                    MotionEvent cancelEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0);

                    PapyrusPageView subView = (PapyrusPageView) pageViewBuffer.getView(0);
                    if (subView instanceof PapyrusTouchListener) {
                        PapyrusTouchListener papyrusTouchListener = (PapyrusTouchListener) subView;

                        papyrusTouchListener.onRelayedTouchEvent(cancelEvent);
                    }
                }

                // The detector sees the up first, so a fling it reports can start an animation
                // before onUp runs; onUp then finds the animator busy and leaves the move to the
                // fling.
                if (!eventConsume) {
                    gestureDetector.onTouchEvent(ev);

                    onUp();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // Send a cancel event to the current page view
                if( !subTouchProcessed ) {
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis();

                    MotionEvent cancelEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0);

                    PapyrusPageView subView = (PapyrusPageView) pageViewBuffer.getView(0);
                    if (subView instanceof PapyrusTouchListener) {
                        PapyrusTouchListener papyrusTouchListener = (PapyrusTouchListener) subView;

                        papyrusTouchListener.onRelayedTouchEvent(cancelEvent);
                    }
                }

                if (!eventConsume) {
                    gestureDetector.onTouchEvent(ev);

                    onCancel();
                }

                break;
            case MotionEvent.ACTION_DOWN:
                // Every down reaches the detector, even one the page view consumed, so the
                // detector has a gesture start for later scrolls, flings and taps.
                gestureDetector.onTouchEvent(ev);

                break;
            case MotionEvent.ACTION_MOVE:
                // After a reversal, moves no longer scroll the strip, and scrolledX is set back to
                // curPage's offset without laying the views out again.
                if (!eventConsume && !directionChanged ) {
                    gestureDetector.onTouchEvent(ev);
                }

                if( directionChanged ) {
                    // 중심 쪽으로 넘기는 것이 팔요
                    scrolledX = reverseDirection ? -curPage * w : curPage * w;
                }

                break;
        }

        return true;
    }

    /**
     * A cancelled gesture snaps to a page exactly as a lifted finger does.
     */
    void onCancel() {
        onUp();
    }

    private void dispatchUnpress() {

    }

    /**
     * Builds 2 * cacheSize + 1 page views, adding each as a child and pushing it into the buffer
     * in order of i from -cacheSize, then adds the hidden spinner. The data source passed here is
     * still null.
     */
    private void init(Context context) {
        gestureDetector = new GestureDetector(context, this);

        pageViewBuffer = new PageViewBuffer<View>();

        cacheSize = DEF_CACHE_SIZE;
        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = new PapyrusPageView(context, mPageDataSource);
            pageView.setVisibility(View.VISIBLE);
            addView(pageView);
            pageViewBuffer.pushView(pageView);
        }

        waitingSignal = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        waitingSignal.setVisibility(View.INVISIBLE);
        addView(waitingSignal);
    }

    /**
     * Page views are positioned only explicitly, by relocatePageView and onSizeChanged. A normal
     * layout pass must not move them; it lays the overlay out again, so items put later are placed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if( overlayView != null ) {
            overlayView.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sizes this view from the specs, and each child that is not GONE is measured with
        // the same specs; the page views' positions still come only from relocatePageView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
        // The overlay is added after the page views and the spinner, so it draws on top. It is
        // laid out to full size in onSizeChanged, setBook and onLayout.
        addView(overlayView);
    }

    protected GestureDetector gestureDetector;
    protected PapyrusPageEventListener papyrusPageEventListener;

    public void setPapyrusPageEventListener(PapyrusPageEventListener papyrusPageEventListener) {
        this.papyrusPageEventListener = papyrusPageEventListener;
    }

    public PapyrusBook getBook() {
        return (book);
    }

    /**
     * scrollLimitX and scrolledX switch sign only at the next setBook or onSizeChanged, where they
     * are recomputed for the chosen direction.
     */
    public void setReverseDirection(boolean reverseDirection) {
        this.reverseDirection = reverseDirection;
    }

    public void setBook(PapyrusBook book) {
        // A null book leaves itemCount at its previous value.
        if (book != null) {
            itemCount = book.getNumberOfPages();
        }
        this.book = book;

        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);
            pageView.setBook(book);
            pageView.setIndex(i);
        }

        // Every slot's index is set to its relative slot number (-1, 0, 1), and then curPage and
        // the ring's page counter are reset to 0 to match.
        curPage = 0;
        pageViewBuffer.setCurPage(curPage);

        if (book != null) { // if book is not null

            // Before the first size pass w is 0, so contentsW and scrollLimitX stay 0 until
            // onSizeChanged recomputes them.
            contentsW = w * book.getNumberOfPages();

            if (reverseDirection) {
                scrollLimitX = -(contentsW - w);

                scrolledX = (-curPage) * w;
            } else {
                scrollLimitX = contentsW - w;

                scrolledX = curPage * w;
            }

            relocatePageView(scrolledX, scrolledY, true);
        }

        if( overlayView != null ) {
            overlayView.layout(0, 0, w, h);
        }

        // A targetPage left over from an earlier move is applied now without animation, once the
        // view has a size.
        if ((w != 0) && (h != 0) && targetPage != curPage) {
            moveToPage(targetPage, false);
        }

        // Runs after the moveToPage above and lays the pages out again where they now rest.
        relocatePageView(scrolledX, scrolledY, false);
    }

    public void cleanUpCacheView() {
        // Stops any animation without snapping, releases each page view and removes every child,
        // including the spinner and any overlay. Setting itemCount to 0 makes the frame loop,
        // reloadPage and scrollIntoSlots return early afterwards.
        flingRunnable.stop(false);

        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);
            pageView.release();
        }

        pageViewBuffer.clear();
        removeAllViews();

        itemCount = 0;
    }

    public int getCurPage() {
        // Reads the buffer's page counter rather than the curPage field.
        return pageViewBuffer.getCurPage();
    }

    public int getTotalPages() {
        return (book != null ? book.getNumberOfPages() : 0);
    }

    public void pause() {
        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);
            pageView.pause();
        }
    }

    public void resume() {
        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);
            pageView.resume();
        }
    }

    /**
     * Searches the slots from -cacheSize upward and returns the first match, or null when no
     * cached page has the ID.
     */
    public PapyrusObjectView getObjectViewByID(String objectID) {
        PapyrusObjectView objectView = null;

        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);
            objectView = pageView.getObjectViewByID(objectID);
            if (objectView != null) {
                break;
            }
        }

        return objectView;
    }

    public void setFullscreenMode(boolean fullscreenMode) {
        // Outside fullscreen the pages are shifted up by the status bar height. invalidate only
        // redraws, so the new offset reaches the page views at the next relocatePageView.
        scrolledY = -(fullscreenMode ? 0 : DisplayUtils.getInstance().getStatusBarHeight());
        invalidate();
    }

    /**
     * Recomputes every size-dependent value (half width, spinner box, tap zones, strip width and
     * scroll limit), then lays the pages out at curPage.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.w = w;
        this.h = h;
        // Rounded half width: 1080 gives 540, and 1081 gives 541.
        halfW = (int) (w * 0.5f + 0.5);

        // The spinner is a centered square 5% of the shorter side: at 1080 by 1920 it is 54
        // pixels, at left 513 and top 933.
        int sigW = (int) ( (w < h ? w : h) * 0.05f);

        int sigL = (int) ((w - sigW) * 0.5f);
        int sigT = (int) ((h - sigW) * 0.5f);

        waitingSignal.layout(sigL, sigT, sigL + sigW, sigT + sigW);

        // With edgeTabArea 0.15 at 1080 by 1920, taps at x up to 162 or from 918 on turn pages,
        // and taps above y 288 on the right can toggle a bookmark.
        endOfLeftEdge = (int) (w * edgeTabArea);
        startOfRightEdge = w - endOfLeftEdge;
        endOfTopEdge = (int) (h * edgeBookmarkArea);

        // The current page is kept across a resize and only its offset is scaled to the new width:
        // page 3 moves from 3240 at w = 1080 to 2160 at w = 720.
        if (book != null) {
            contentsW = book.getNumberOfPages() * w;

            if (reverseDirection) {
                scrollLimitX = -(contentsW - w);

                scrolledX = (-curPage) * w;
            } else {
                scrollLimitX = contentsW - w;

                scrolledX = curPage * w;
            }

            relocatePageView(scrolledX, scrolledY, true);
        }

        if( overlayView != null ) {
            overlayView.layout(0, 0, w, h);
        }

        if ((w != 0) && (h != 0) && targetPage != curPage) {
            moveToPage(targetPage, false);
        }
    }

    /**
     * Unlike moveToPage this does not store the computed x in the field until relocatePageView
     * assigns it.
     */
    public void scrollToPage(int page) {
        // reloadPage clamps the page and updates curPage, whose offset is then used for an
        // immediate jump.
        reloadPage(page);

        float scrolledX = reverseDirection ? -curPage * w : curPage * w;

        relocatePageView(scrolledX, scrolledY, true);
    }

    /**
     * Re-applies the index of each slot whose page exists, passing true as setIndex's second
     * argument. Slots outside 0 to the page count are skipped, and book must be non-null.
     */
    public void reloadPage() {
        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);

            int page = curPage + i;
            if (pageView == null || page < 0 || page >= book.getNumberOfPages()) {
                continue;
            }

            pageView.setIndex(page, true);
        }
    }

    /**
     * Refreshes the content of each cached page that exists, skipping slots past either end of the
     * book.
     */
    public void refreshPage() {
        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);

            int page = curPage + i;
            if (pageView == null || page < 0 || page >= book.getNumberOfPages()) {
                continue;
            }

            pageView.refreshContentView();
        }
    }

    /**
     * Clears the selection on each cached page that exists.
     */
    public void clearSelection() {
        for (int i = -cacheSize; i <= cacheSize; ++i) {
            PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);

            int page = curPage + i;
            if (pageView == null || page < 0 || page >= book.getNumberOfPages()) {
                continue;
            }

            pageView.clearSelection();
        }
    }

    /**
     * Moves curPage to newPage, clamped to the book. A step of one or two rotates the buffer and
     * fills only the incoming slots; any larger jump reassigns every slot. It returns whether the
     * page changed, and the listener hears of any nonzero change. With 10 pages and curPage 4,
     * newPage 12 clamps to 9, a jump of 5: slots get 8 and 9, and the slot past the end is left as
     * it was.
     */
    protected boolean reloadPage(final int newPage) {
        boolean pageChanged = false;

        // An empty book leaves curPage and the slots untouched and reports no change.
        if (itemCount == 0) {
            return (pageChanged);
        }

        int page = newPage;

        if (page < 0) {
            page = 0;
        }

        if (page >= book.getNumberOfPages()) {
            page = book.getNumberOfPages() - 1;
        }

        int diffPage = page - curPage;

        // curPage is updated before the slots so that listeners and later layout see the new page.
        curPage = page;

        switch (diffPage) {
            case 0:
                // do nothing
                break;
            case 1: {
                // One page forward: after the rotation the slot at +cacheSize takes the page
                // cacheSize beyond, so going from 5 to 6 it gets 7; past the last page it is left
                // unchanged.
                pageViewBuffer.moveToNext();

                {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(cacheSize);
                    int pg = page + cacheSize;
                    if (pageView != null && pg >= 0 && pg < book.getNumberOfPages()) {
                        pageView.setIndex(pg);
                    }
                }

                if (papyrusPageEventListener != null) {
                    papyrusPageEventListener.onPageChanged(page);
                }
            }
            break;
            case -1: {
                pageViewBuffer.moveToPrev();

                {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(-cacheSize);
                    int pg = page - cacheSize;
                    if (pageView != null && pg >= 0 && pg < book.getNumberOfPages()) {
                        pageView.setIndex(pg);
                    }
                }

                if (papyrusPageEventListener != null) {
                    papyrusPageEventListener.onPageChanged(page);
                }
            }
            break;
            case 2: {
                // Two pages forward are done as two one-step rotations. The first filled end slot
                // gets the page itself and the second gets page + 1, which with cacheSize 1
                // matches two single steps: going from 5 to 7 fills 7, then 8.
                pageViewBuffer.moveToNext();

                {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(cacheSize);
                    int pg = page;
                    if (pageView != null && pg >= 0 && pg < book.getNumberOfPages()) {
                        pageView.setIndex(pg);
                    }
                }

                pageViewBuffer.moveToNext();

                {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(cacheSize);
                    int pg = page + 1;
                    if (pageView != null && pg >= 0 && pg < book.getNumberOfPages()) {
                        pageView.setIndex(pg);
                    }
                }

                if (papyrusPageEventListener != null) {
                    papyrusPageEventListener.onPageChanged(page);
                }
            }
            break;
            case -2: {
                // Mirror of the forward case: going from 7 to 5 fills 5, then 4.
                pageViewBuffer.moveToPrev();

                {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(-cacheSize);
                    int pg = page;
                    if (pageView != null && pg >= 0 && pg < book.getNumberOfPages()) {
                        pageView.setIndex(pg);
                    }
                }

                pageViewBuffer.moveToPrev();

                {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(-cacheSize);
                    int pg = page - 1;
                    if (pageView != null && pg >= 0 && pg < book.getNumberOfPages()) {
                        pageView.setIndex(pg);
                    }
                }

                if (papyrusPageEventListener != null) {
                    papyrusPageEventListener.onPageChanged(page);
                }
            }
            break;
            default: {
                // Far jump: every slot is reassigned around the new page and the buffer's counter
                // is set directly, since no rotation took place.
                for (int i = -cacheSize; i <= cacheSize; ++i) {
                    PapyrusPageView pageView = (PapyrusPageView) pageViewBuffer.getView(i);

                    int pg = page + i;
                    if (pageView == null || pg < 0 || pg >= book.getNumberOfPages()) {
                        continue;
                    }

                    pageView.setIndex(pg);
                }

                pageViewBuffer.setCurPage(page);

                if( papyrusPageEventListener != null ) {
                    papyrusPageEventListener.onPageChanged(page);
                }
            }
            break;
        }

        pageChanged = (0 != diffPage);

        return (pageChanged);
    }

    /**
     * Clamps the request into targetPage and compares its rest offset with scrolledX; page 3 at w
     * = 1080 is 3240, or -3240 in reverse. Animated moves go through the animator, whose last
     * frame updates curPage. Instant moves set scrolledX, let reloadCacheViews pick the page and
     * lay out. When the offset already matches but curPage does not, only the slots are reloaded.
     */
    public void moveToPage(int aPage, boolean animated) {
        if (book == null) {
            return;
        }

        targetPage = aPage;

        limitTargetPage();

        float aScrolledX = reverseDirection ? -targetPage * w : targetPage * w;
        if (scrolledX != aScrolledX) {
            if (animated) {
                int dist = (int) (aScrolledX - scrolledX);
                flingRunnable.startUsingDistance(dist);
            } else {
                scrolledX = aScrolledX;
                reloadCacheViews();
                relocatePageView(aScrolledX, scrolledY, false);
            }
        } else {
            if (!animated && curPage != aPage) {
                reloadPage(aPage);
            }
        }
    }

    /**
     * Steps from targetPage rather than curPage; at the last page the clamp pulls targetPage back,
     * the offsets match and nothing happens.
     */
    public void moveToNextPage(boolean animated) {
        if (book == null) {
            return;
        }

        targetPage = targetPage + 1;

        limitTargetPage();

        float aScrolledX = reverseDirection ? -targetPage * w : targetPage * w;
        if (scrolledX != aScrolledX) {
            if (animated) {
                int dist = (int) (aScrolledX - scrolledX);
                flingRunnable.startUsingDistance(dist);
            } else {
                // Instant steps update the slots first so relocatePageView positions them around
                // the new curPage.
                reloadPage(targetPage);
                relocatePageView(aScrolledX, scrolledY, animated);
            }
        }
    }

    /**
     * Mirror of moveToNextPage: steps targetPage back and stops at page 0.
     */
    public void moveToPrevPage(boolean animated) {
        if (book == null) {
            return;
        }

        targetPage = targetPage - 1;

        limitTargetPage();

        float aScrolledX = reverseDirection ? -targetPage * w : targetPage * w;
        if (scrolledX != aScrolledX) {
            if (animated) {
                int dist = (int) (aScrolledX - scrolledX);
                flingRunnable.startUsingDistance(dist);
            } else {
                reloadPage(targetPage);
                relocatePageView(aScrolledX, scrolledY, animated);
            }
        }
    }

    /**
     * Returns scrolledX plus x, clamped to the strip, without storing it. The forward limits are 0
     * and scrollLimitX, the reverse limits scrollLimitX and 0; with a limit of 9720, 9700 plus 50
     * gives 9720.
     */
    protected float advanceScrolledX(float x) {
        float toScrolledX = scrolledX + x;

        if (reverseDirection) {
            if (toScrolledX < scrollLimitX) {
                toScrolledX = scrollLimitX;
            }
            if (toScrolledX > 0) {
                toScrolledX = 0;
            }
        } else {
            if (toScrolledX < 0) {
                toScrolledX = 0;
            }
            if (toScrolledX > scrollLimitX) {
                toScrolledX = scrollLimitX;
            }
        }
        return (toScrolledX);
    }

    /**
     * Clamps targetPage into the book. book must be non-null, and a book with no pages leaves
     * targetPage at -1.
     */
    protected void limitTargetPage() {
        if (targetPage < 0) {
            targetPage = 0;
        }
        if (targetPage >= book.getNumberOfPages()) {
            targetPage = book.getNumberOfPages() - 1;
        }
    }

    /**
     * Applies one animation frame: the clamped offset is truncated to an int before layout, and
     * relocatePageView stores it as scrolledX.
     */
    private void trackMotionScroll(int deltaX) {
        if (0 == deltaX) {
            return;
        }

        float toScrolledX = advanceScrolledX(deltaX);

        relocatePageView((int) toScrolledX, scrolledY, true);
    }

    /**
     * Lays the slots side by side at width w from slot -cacheSize, offset by the scroll position
     * relative to curPage, and stores toScrolledX as scrolledX. Forward with curPage 2, w = 1080
     * and offset 2160, slots -1, 0 and 1 land at -1080, 0 and 1080. In reverse an offset of -2160
     * puts them at 1080, 0 and -1080. Each view reloads its properties before it is placed.
     */
    protected void relocatePageView(float toScrolledX, float toScrolledY, boolean waitSignal) {
        if (book == null) {
            return;
        }

        int addl;
        int l1;

        if (reverseDirection) {
            l1 = (int) (-toScrolledX - ((curPage - cacheSize) * w));
            addl = -w;
        } else {
            l1 = (int) (-toScrolledX + ((curPage - cacheSize) * w));
            addl = w;
        }

        // scrolledY becomes the top edge, so a negative value moves pages up; each page keeps the
        // full height h.
        int t = (int) toScrolledY;
        int b = t + h;

        int l2, r;

        View view;

        l2 = l1;

        for (int i = -cacheSize; i <= cacheSize; ++i) {
            view = pageViewBuffer.getView(i);

            // A missing slot is skipped but the position still advances, so the others keep their
            // places.
            if( view != null ) {
                if( view instanceof PapyrusTouchListener ) {
                    PapyrusTouchListener papyrusTouchListener = (PapyrusTouchListener)view;

                    papyrusTouchListener.onNotifyReloadProperty();
                }

                r = l2 + w;
                view.layout(l2, t, r, b);
            }

            l2 += addl;
        }

        scrolledX = toScrolledX;
    }

    /**
     * Snaps the strip after a lift when no animation runs. The page under the center is found from
     * scrolledX, and the move is limited to one page either side of curPage. Forward with w =
     * 1080, halfW 540 and curPage 1: scrolledX 1700 gives (1700 + 540) / 1080 = 2, a move to page
     * 2, while 1500 gives 1 and returns to page 1.
     */
    void onUp() {
        Log.d(TAG, "onUp");

        if (flingRunnable.isScrollFinished()) {
            Log.d(TAG, "onUp:scroller finished!!");

            int newPage;
            if (reverseDirection) {
                // In reverse the offset is negative: -1700 gives (-1700 - 540) / 1080, truncated
                // toward zero to -2, then negated to page 2.
                newPage = -(int) ((scrolledX - halfW) / w);
            } else {
                newPage = (int) ((scrolledX + halfW) / w);
            }

            int delta = newPage - curPage;

            if (delta < 0) {
                newPage = curPage - 1;
            } else if (delta > 0) {
                newPage = curPage + 1;
            } else {
                newPage = curPage;
            }

            targetPage = newPage;
            targetScrolledX = reverseDirection ? -newPage * w : newPage * w;

            int dist = (int) (targetScrolledX - scrolledX);
            // The strip is already at the target offset, but slot 0 may sit elsewhere, for example
            // after a reversal reset scrolledX without layout. The views are laid out again when
            // its left edge is not 0.
            if (0 == dist) {
                View v = pageViewBuffer.getView(0);

                int originalX = v.getLeft();

                if (0 != originalX)
                {
                    relocatePageView(scrolledX, scrolledY, true);
                }
            } else {
                flingRunnable.startUsingDistance(dist);
            }
        }
    }

    /**
     * Brings the strip to rest exactly on curPage, by animation or by a jump; when scrolledX
     * already matches but slot 0 is off the left edge, only the layout is redone. Unlike onUp it
     * never changes the page.
     */
    protected void scrollIntoSlots(boolean animated) {

        if (itemCount == 0) {
            return;
        }

        float expectedX = reverseDirection ? -curPage * w : curPage * w;

        if (scrolledX != expectedX) {
            if (animated) {
                int dist = (int) (expectedX - scrolledX);
                flingRunnable.startUsingDistance(dist);
            } else {
                relocatePageView(expectedX, scrolledY, animated);
            }
        } else {
            View v = pageViewBuffer.getView(0);

            int originalX = v.getLeft();
            if (0 != originalX) {
                relocatePageView(expectedX, scrolledY, animated);
            }
        }
    }

    /**
     * Picks the page whose slot covers the view's center, rounding as onUp does but without the
     * one-page limit, and reloads the slots when that page differs; returns whether the page
     * changed.
     */
    protected boolean reloadCacheViews() {
        boolean reloaded = false;

        int newPage;

        if (reverseDirection) {
            newPage = -(int) ((double) (scrolledX - halfW) / w);
        } else {
            newPage = (int) ((double) (scrolledX + halfW) / w);
        }

        if (newPage != curPage)  {
            reloaded = reloadPage(newPage);
        }

        return reloaded;
    }

    /**
     * Returning true lets the detector keep following the gesture for scrolls, flings and taps.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown");

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Gestures longer than a second are not treated as page flings.
        long diffTime = Math.abs(e1.getEventTime() - e2.getEventTime());

        if (diffTime > 1000) {
            return true;
        }

        if( !subViewTouchEventHolding ) { // has the sub view consumed the event?
            // Velocity is in pixels per second; only flicks faster than 1000 move a page, and only
            // while no animation runs.
            float chkSpeed = Math.abs(velocityX);
            if (chkSpeed > 1000) {
                if (flingRunnable.isScrollFinished()) {
                    if( reverseDirection ) {
                        // targetPage moves only while it is less than two pages from curPage, so
                        // it never runs more than two pages ahead. A leftward flick (negative
                        // velocity) goes to the next page forward and to the previous page in
                        // reverse.
                        if( Math.abs(targetPage - curPage) < 2 ) {
                            if( velocityX < 0 ) {
                                --targetPage;
                            } else if( velocityX > 0 ) {
                                ++targetPage;
                            }
                        }
                    } else {
                        if( Math.abs(targetPage - curPage) < 2 ) {
                            if( velocityX < 0 ) {
                                ++targetPage;
                            } else if( velocityX > 0 ) {
                                --targetPage;
                            }
                        }
                    }

                    // Marks the gesture as handled so that a tap confirmation following it is
                    // ignored; when an animation starts, onUp, which runs after this, finds the
                    // animator busy.
                    subViewTouchEventHolding = true;

                    limitTargetPage();

                    targetScrolledX = reverseDirection ? -targetPage * w : targetPage * w;

                    int dist = (int) (targetScrolledX - scrolledX);
                    Log.d(TAG, String.format("onFling : velocityX( %f ), distance( %d ), targetPage( %d )", velocityX, dist, targetPage));
                    if (0 != dist) {
                        flingRunnable.startUsingDistance(dist);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "onLongPress");

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the last position minus the new one, so dragging left makes it positive and
        // raises scrolledX toward later pages in forward mode. Drags are ignored while an
        // animation runs.
        if (flingRunnable.isScrollFinished()) {
            if (0 != distanceX) {
                float toScrolledX = advanceScrolledX(distanceX);
                relocatePageView((int) toScrolledX, scrolledY, true);
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d(TAG, "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapUp");

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d(TAG, "onSingleTapConfirmed");

        // A tap ending a gesture that the page view consumed, or a fling, is ignored.
        if (subViewTouchEventHolding) {
            return true;
        }

        if (flingRunnable.isScrollFinished()) {

            // In forward mode the left strip turns back and the right strip turns ahead, swapped
            // in reverse. The top part of the right strip toggles a bookmark when a listener
            // exists, and the middle reports a page click.
            float x = e.getX();

            if (x <= endOfLeftEdge) {
                if (reverseDirection) {
                    moveToNextPage(true);
                } else {
                    moveToPrevPage(true);
                }
            } else if (x >= startOfRightEdge) {
                float y = e.getY();

                if (y <= endOfTopEdge) {
                    if (papyrusPageEventListener != null) {
                        papyrusPageEventListener.onBookmarkToggle();
                    } else {
                        if (reverseDirection) {
                            moveToPrevPage(true);
                        } else {
                            moveToNextPage(true);
                        }
                    }
                } else {
                    if (reverseDirection) {
                        moveToPrevPage(true);
                    } else {
                        moveToNextPage(true);
                    }
                }
            } else {
                if ( papyrusPageEventListener != null) {
                    papyrusPageEventListener.onPageClicked( (int)e.getX(),  (int)e.getY());
                }
            }
        }

        return true;
    }

    /**
     * Minimal listener that claims every down and every confirmed single tap, logging each.
     */
    public static class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "onSingleTapConfirmed");
            return true;
        }
    }

    /**
     * Same zone handling as onSingleTapConfirmed, for clicks reported by a page view; it does not
     * check subViewTouchEventHolding or whether an animation runs.
     */
    @Override
    public void onClickPage(MotionEvent e) {
        float x = e.getX();

        if (x <= endOfLeftEdge) {
            if (reverseDirection) {
                moveToNextPage(true);
            } else {
                moveToPrevPage(true);
            }
        } else if (x >= startOfRightEdge) {
            float y = e.getY();

            if (y <= endOfTopEdge) {
                if (papyrusPageEventListener != null) {
                    papyrusPageEventListener.onBookmarkToggle();
                } else {
                    if (reverseDirection) {
                        moveToPrevPage(true);
                    } else {
                        moveToNextPage(true);
                    }
                }
            } else {
                if (reverseDirection) {
                    moveToPrevPage(true);
                } else {
                    moveToNextPage(true);
                }
            }
        } else {
            if ( papyrusPageEventListener != null) {
                papyrusPageEventListener.onPageClicked( (int)e.getX(),  (int)e.getY());
            }
        }
    }

    /**
     * Stored by setPageContentViewDataSource; its initializer runs before the constructor body, so
     * init passes null to the page views.
     */
    private PapyrusPageContentViewDataSource mPageDataSource = null;
}
