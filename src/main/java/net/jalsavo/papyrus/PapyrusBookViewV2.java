package net.jalsavo.papyrus;

import android.content.Context;

/**
 * Book view whose page turns are drawn by a PageTurnEffector. Moves away from the current page
 * (drags, flings, edge taps) start a turn: onPageTurnPrefare once, then onPageTurning with the
 * offset from the current page for each move; when the pages come to rest the turn is completed
 * and the pages are reset. Left-to-right only.
 */
public class PapyrusBookViewV2 extends PapyrusBookView {
    /**
     * Held by the curl effector while page bitmaps are captured or drawn.
     */
    public static final Object pageLocker = new Object();

    private final PageTurnEffector pageTurnEffector;
    private boolean pageTurning = false;

    public PapyrusBookViewV2(Context context, PageTurnEffector.PAGE_EFF pageEffect) {
        super(context);

        if (pageEffect == PageTurnEffector.PAGE_EFF.CURL) {
            pageTurnEffector = new PageTurnEffector.PageTurnCurlEffector();
        } else {
            pageTurnEffector = new PageTurnEffector.PageTurnSlideEffector();
        }
    }

    public int getCacheSize() {
        return cacheSize;
    }

    @Override
    public void setBook(PapyrusBook book) {
        super.setBook(book);

        pageTurnEffector.onInitialize(this, pageViewBuffer);
    }

    @Override
    public void cleanUpCacheView() {
        pageTurnEffector.onFinalize(this, pageViewBuffer);

        super.cleanUpCacheView();
    }

    /**
     * Not clamped: the effectors hold the first and last page themselves.
     */
    @Override
    protected float advanceScrolledX(float x) {
        return scrolledX + x;
    }

    @Override
    protected void relocatePageView(float toScrolledX, float toScrolledY, boolean waitSignal) {
        if (book == null) {
            return;
        }

        int curX = (int) (toScrolledX - curPage * w);

        if (!pageTurning) {
            if (curX == 0) {
                super.relocatePageView(toScrolledX, toScrolledY, waitSignal);
                return;
            }

            pageTurning = true;
            pageTurnEffector.onPageTurnPrefare(this, pageViewBuffer);
        }

        pageTurnEffector.onPageTurning(this, pageViewBuffer, curX, (int) toScrolledY);

        scrolledX = toScrolledX;
    }

    @Override
    protected void scrollIntoSlots(boolean animated) {
        super.scrollIntoSlots(animated);

        settlePageTurn();
    }

    @Override
    void onUp() {
        super.onUp();

        settlePageTurn();
    }

    private void settlePageTurn() {
        if (pageTurning && flingRunnable.isScrollFinished()) {
            pageTurning = false;

            pageTurnEffector.onPageTurnCompleted(this, pageViewBuffer);
            pageTurnEffector.resetPageView(this, pageViewBuffer);
        }
    }
}
