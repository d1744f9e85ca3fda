/*
 * Lays out and scrolls the cached page views of a book that reads right to left. Page n rests at
 * scrolledX = -n*w, so scrolledX runs from 0 down to scrollLimitX and later pages sit further
 * left. The touch callbacks and the moveTo methods change scrolledX or targetPage. They then
 * either lay the views out at once through relocatePageView or pass a distance to flingRunnable to
 * animate. curPage is the page the cached views are centred on, and setBook and onSizeChanged
 * recompute the content width and scroll limit from w and the page count.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class PapyrusBookViewR2L extends PapyrusBookView {
    public PapyrusBookViewR2L(Context context) {
        super(context);
    }

    public PapyrusBookViewR2L(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewR2L(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void relocatePageView(float l, float t, boolean isScroll) {
        // Without a book the views stay where they are and scrolledX is not updated either.
        if (book == null) return;

        // Starting x for the view at cache offset -cacheSize; each later offset goes one width
        // further left, so offset 0 lands at -l - curPage*w. Example: w=1080, cacheSize=1,
        // curPage=3 and l=-3240 give 1080 for the previous page, 0 for the current one and -1080
        // for the next.
        int lPos = (int)(-l - (curPage - cacheSize) * w);
        int tPos = (int)t;
        final int bPos = tPos + h;

        View pageView = null;
        for (int i = -cacheSize; i <= cacheSize; i++) {
            pageView = pageViewBuffer.getView(i);
            if (pageView != null) {
                // Page views that also handle touches are told to reload their properties before
                // each layout.
                if (pageView instanceof PapyrusTouchListener) {
                    PapyrusTouchListener pv = (PapyrusTouchListener) pageView;
                    pv.onNotifyReloadProperty();
                }
                pageView.layout(lPos, tPos, lPos + w, bPos);
            }
            lPos -= w;
        }

        // Records the offset just laid out; the other methods read scrolledX as the current
        // position.
        scrolledX = l;
    }

    @Override
    protected boolean reloadCacheViews() {
        // Rounds to the nearest page. With w=1000 and halfW=500, scrolledX=-1400 gives
        // -(int)(-1.9)=1 and scrolledX=-1600 gives 2.
        final int calculatedCurPage = -(int)( (scrolledX-halfW) / (double)w );

        if (calculatedCurPage != curPage) {
            // The cache is re-centred only when the nearest page differs from curPage; otherwise
            // this reports false.
            return reloadPage(calculatedCurPage);
        } else {
            return false;
        }
    }

    @Override
    protected void scrollIntoSlots(boolean isScroll) {
        // Snaps scrolledX back onto curPage's slot, animated when isScroll is true; with no pages
        // there is nothing to snap to.
        if (itemCount != 0) {
            final float l = -curPage * w;
            if (scrolledX != l) {
                if (isScroll) {
                    flingRunnable.startUsingDistance((int)(l - scrolledX));
                } else {
                    relocatePageView(l, scrolledY, isScroll);
                }
            } else {
                // The offset can match while the current view sits off its slot, so it is laid out
                // again if its left edge is not 0.
                View pageView = pageViewBuffer.getView(0);
                if (pageView.getLeft() != 0) {
                    relocatePageView(l, scrolledY, isScroll);
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Gestures lasting more than one second, or arriving while subViewTouchEventHolding is
        // set, are consumed without moving.
        if ( Math.abs( e1.getEventTime() - e2.getEventTime() ) > 1000L ) return true;
        if(subViewTouchEventHolding) return true;

        if( Math.abs( velocityX ) > 1000.0f ) {
            // A new fling starts only when no animation is running; otherwise the gesture is still
            // consumed.
            if( flingRunnable.isScrollFinished() ){


                // Steps targetPage by one only if it is at most one page from curPage, so repeated
                // flings cannot get further ahead. A leftward fling (negative velocity) moves
                // toward page 0, and a rightward one toward later pages, which lie to the left.
                if( Math.abs( targetPage - curPage ) < 2) {
                    if( velocityX < 0 ) {
                	targetPage -= 1;
                    } else if( velocityX > 0 ) {
                	targetPage += 1;
                    }
                }
                // Set before the animation starts; while it stays true, later flings and taps
                // return early.
                subViewTouchEventHolding = true;

                limitTargetPage();

                targetScrolledX = -targetPage * w;
                int distance    = (int)(targetScrolledX - scrolledX );


                Log.d( "Jalsavo", String.format( "onFling : velocityX( %f ), distance( %d ), targetPage( %d )", velocityX, distance, targetPage ) );

                if( distance != 0 ) {

                    flingRunnable.startUsingDistance( distance );
                }
            }
        }
        return true;
    }

    @Override
    public void setBook(PapyrusBook book) {
        // itemCount keeps its old value when the book is null.
        if (book != null)
            itemCount = book.getNumberOfPages();

        this.book = book;

        PapyrusPageView pageView;
        // Each buffer slot from -cacheSize to cacheSize is cast to PapyrusPageView and gets the
        // new book and its offset from the current page.
        for (int i = -cacheSize; i <= cacheSize; i++){
            pageView = (PapyrusPageView)pageViewBuffer.getView(i);
            pageView.setBook(book);
            pageView.setIndex(i);
        }

        // A new book always starts at page 0, and the buffer is re-centred there.
        curPage = 0;
        pageViewBuffer.setCurPage(curPage);
        if (book != null) {
            contentsW = w * book.getNumberOfPages();
            // The scroll limit is the last page's slot: 10 pages at w=1000 give contentsW=10000
            // and scrollLimitX=-9000.
            scrollLimitX = -(contentsW - w);
            scrolledX = -curPage * w;
            relocatePageView(scrolledX, scrolledY, true);
        }

        if (overlayView != null)
            overlayView.layout(0, 0, w, h);

        // A target page set earlier is applied once both dimensions are known, because targetPage
        // survives the reset of curPage above.
        if(w != 0 && h != 0) {
            if(targetPage != curPage) {
                moveToPage(targetPage, false);
            }
        }

        // This final call lays the pages out again where they now rest.
        relocatePageView(scrolledX, scrolledY, false);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.w = w;
        this.h = h;

        // Half the width, rounded, is the threshold used when rounding scrolledX to a page.
        halfW = (int)(w*0.5f+0.5);


        // The waiting indicator is a centred square 5% of the shorter side: 1080x1920 gives a
        // 54-pixel square at (513, 933).
        int sigW = (w < h)? (int)(w*0.05f): (int)(h*0.05f);
        int sigL = (int)((w-sigW)*0.5f);
        int sigT = (int)((h-sigW)*0.5f);

        waitingSignal.layout(sigL, sigT, sigL+sigW, sigT+sigW);

        // Tap zones are left and right strips edgeTabArea wide, plus a top band edgeBookmarkArea
        // high that is used on the right strip.
        endOfLeftEdge    = (int)(w * edgeTabArea);
        startOfRightEdge = w - endOfLeftEdge;
        endOfTopEdge = (int)(h * edgeBookmarkArea);

        if (book != null) {
            contentsW    = book.getNumberOfPages() * w;
            scrollLimitX = -(contentsW - w);
            // curPage is kept, so the same page stays shown after a resize.
            scrolledX    = -curPage * w;
            relocatePageView(scrolledX, scrolledY, true);
        }

        if (overlayView != null)
            overlayView.layout(0, 0, w, h);

        if(w != 0 && h != 0) {
            if(targetPage != curPage) {
                moveToPage(targetPage, false);
            }
        }
    }

    @Override
    protected float advanceScrolledX(float l) {
        // Adds the drag distance and clamps the result to [scrollLimitX, 0], the slots of the last
        // and first pages; scrolledX itself is not changed here.
        float toScrolledX = scrolledX + l;

        if (toScrolledX < scrollLimitX)
            toScrolledX = scrollLimitX;

        if (toScrolledX > 0)
            toScrolledX = 0;

        return toScrolledX;
    }

    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
        // Drags are ignored while a fling or snap animation runs, and the position is truncated to
        // whole pixels before layout.
        if( flingRunnable.isScrollFinished() && distanceX != 0 ) {
            float l = advanceScrolledX( distanceX );

            relocatePageView((int) l, scrolledY, true);
        }
        return true;
    }

    @Override
    void onUp() {
        Log.d( "Jalsavo", "onUp" );

        if( flingRunnable.isScrollFinished() ) {

            Log.d( "Jalsavo", "onUp:scroller finished!!" );
            // Finds the nearest page with the same rounding as reloadCacheViews, then limits the
            // move to one step from curPage. For example, curPage=2, w=1000 and scrolledX=-3700
            // give 4, so delta is 2 and newPage becomes 3.
            int newPage    = -(int)((scrolledX-halfW)/w);

            int delta   = newPage - curPage;

            if(delta < 0) {
                newPage = curPage - 1;
            } else if(delta > 0) {
                newPage = curPage + 1;
            } else {
                newPage = curPage;
            }

            targetPage = newPage;
            targetScrolledX = -( newPage )*w;
            int distance = (int) (targetScrolledX - scrolledX);

            // When already on the slot, the views are only laid out again if the current one has
            // drifted from x=0.
            if (distance == 0) {
                View pageView = pageViewBuffer.getView(0);
                if (pageView.getLeft() != 0) {
                    relocatePageView(scrolledX, scrolledY, true);
                }
            } else {
                flingRunnable.startUsingDistance(distance);
            }
        }
    }

    @Override
    public void moveToPage(int page, boolean isScroll) {
        if (book == null) return;

        targetPage = page;

        limitTargetPage();

        float l = -targetPage * w;
        if (scrolledX != l) {
            if (isScroll) {
                flingRunnable.startUsingDistance((int)(l - scrolledX));
            } else {
                // A jump sets scrolledX first, so reloadCacheViews re-centres the cache on the
                // page that offset rounds to before the views are placed.
                scrolledX = l;
                reloadCacheViews();
                relocatePageView(l, scrolledY, false);
            }

        } else {
            // When already at the offset, a jump still reloads if the cache is centred on a
            // different page.
            if (!isScroll && curPage != page) {
                reloadPage(page);
            }
        }
    }

    @Override
    public void moveToNextPage(boolean isScroll) {
        if (book == null) return;

        // Here the next page lies one width further left, so targetPage rises and the offset falls
        // by w.
        targetPage++;

        limitTargetPage();

        float l = -targetPage * w;
        if (scrolledX != l) {
            if (isScroll) {
                flingRunnable.startUsingDistance((int) (l - scrolledX));
            } else {
                // Without animation, the cache is reloaded for the new page before the views move
                // to its slot.
                reloadPage(targetPage);
                relocatePageView(l, scrolledY, isScroll);
            }
        }
    }

    @Override
    public void moveToPrevPage(boolean isScroll) {
        if (book == null) return;

        // Mirror of moveToNextPage: the offset moves one width toward 0.
        targetPage--;

        limitTargetPage();

        float l = -targetPage * w;
        if (scrolledX != l) {
            if (isScroll) {
                flingRunnable.startUsingDistance((int) (l - scrolledX));
            } else {
                reloadPage(targetPage);
                relocatePageView(l, scrolledY, isScroll);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        Log.d("Jalsavo", "onSingleTapConfirmed");
        if(subViewTouchEventHolding) return true;

        if( flingRunnable.isScrollFinished() ) {

            float eventX = e.getX();

            // Edge taps follow the reading direction: the left strip goes forward and the right
            // strip goes back. A tap in the top band of the right strip toggles a bookmark when a
            // listener is set, and otherwise also goes back. Taps in the middle go only to the
            // listener.
            if (eventX <= endOfLeftEdge) {
                moveToNextPage(true);
            }
            else if ( eventX >= startOfRightEdge ) {
                float eventY = e.getY();

                if ( eventY <= endOfTopEdge ) {
                    if (papyrusPageEventListener != null)
                        papyrusPageEventListener.onBookmarkToggle();
                    else
                        moveToPrevPage(true);
                }
                else {
                    moveToPrevPage(true);
                }
            }
            else {
                if (papyrusPageEventListener != null)
                    papyrusPageEventListener.onPageClicked((int)e.getX(), (int)e.getY());
            }
        }
        return true;
    }
}
