/*
 * An abstract toolbar that maps a 0..500 SeekBar onto a book's pages and shows the title, page and
 * position text for the page under the thumb. Subclasses build the widgets through the create
 * methods, which initializeView calls from every constructor. Data comes from an
 * OnSetDataSourceListener, which must be set before the bar is shown or the thumb is dragged,
 * because those paths call it without a null check. During a drag, changeCurrentPage updates the
 * texts and mCurrentPage at once, and PageChangeHandler reports the page to the listener once the
 * thumb rests for 80 ms.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.jalsavo.papyrus.basekit.AnimationFactory;

public abstract class PapyrusBookViewToolbar extends RelativeLayout {
    public interface OnSetDataSourceListener {
        /**
         * 현재 페이지를 알려준다.
         */
        public int getCurrentPageInBookViewToolbar();

        /**
         * 전체 페이지 수를 알려준다.
         *
         * @return 전체 페이지 수.
         */
        public int getNumberOfPagesInBookViewToolbar();

        /**
         * 선택된 페이지를 스크롤볼이 지나가는 페이지를 알려준다.
         *
         * @param pageInd 현재 페이지
         */
        public void scrollThumbMovedToPage(int pageInd);

        /**
         * 해당 페이지의 제목과 페이지 정보를 가져와야 한다.
         *
         * @param pageInd 현재 페이지
         * @return 텍스트 배열.
         * 0 - 제목 텍스트
         * 1 - 페이지 정보 - 예 : (52p)
         * 2 - 위치 정보 - 예 : (13 of 100)
         */
        String[] getBalloonTextForPageAtIndex(int pageInd);
    }

    /**
     * Delivers the delayed page-change message back to the toolbar, which forwards mCurrentPage to
     * the data source.
     */
    protected static class PageChangeHandler extends Handler {
        PapyrusBookViewToolbar toolbar;

        PageChangeHandler(PapyrusBookViewToolbar toolbar) {
            this.toolbar = toolbar;
        }

        @Override
        public void handleMessage(Message msg) {
            toolbar.scrollThumbMovedToPage();
        }
    }

    protected PageChangeHandler mPageChangeHandler;

    private OnSetDataSourceListener mOnSetDataSourceListener = null;

    protected TextView mMasterTitle;

    protected TextView mTitleForPage;

    protected TextView mPositionText;

    protected SeekBar mSeekBookPage;

    /**
     * TextView를 가지고 있을 말풍선.
     */
    protected View mBalloonLayout;

    /**
     * Page index last picked with the thumb or synced from the data source; it is the value the
     * delayed message reports.
     */
    protected int mCurrentPage;

    private final long ANIMATION_DURATION = 300;
    /**
     * Fixed thumb resolution: the bar has 501 positions whatever the page count, so with 1001
     * pages one step of progress covers two pages.
     */
    private final int SEEKBAR_MAX         = 500;

    /**
     * Guards show and hide so each fade runs only on a real change of state.
     */
    protected boolean mIsVisible = false;

    protected boolean mIsBalloonVisible = false;

    /**
     * When set, progress 0 maps to the last page and SEEKBAR_MAX to the first.
     */
    protected boolean reverseDirection = false;

    public PapyrusBookViewToolbar(Context context) {
        super(context);

        mPageChangeHandler = new PageChangeHandler(this);
        initializeView();
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPageChangeHandler = new PageChangeHandler(this);
        initializeView();
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPageChangeHandler = new PageChangeHandler(this);
        initializeView();
    }

    public void setDataSourceListener(OnSetDataSourceListener ds) {
        mOnSetDataSourceListener = ds;
    }

    protected void scrollThumbMovedToPage() {
        mOnSetDataSourceListener.scrollThumbMovedToPage(mCurrentPage);
    }

    public void setReverseDirection(boolean op) {
        reverseDirection = op;
    }

    /**
     * 최초로 화면을 구성하도록 한다.
     */
    protected void initializeView() {
        // This runs from the superclass constructor, so a subclass's field initializers have not
        // run yet when these create methods are called.
        setLayout();

        mSeekBookPage = createSeekBookPage();
        mMasterTitle  = createMasterTitle();
        mTitleForPage = createTitleForPage();
        mPositionText = createPositionText();
        mBalloonLayout  = createBalloonLayout();

        // setMax is called on whatever SeekBar the subclass returned, so createSeekBookPage must
        // return a view; the text views and balloon are null-checked where used.
        mSeekBookPage.setMax(SEEKBAR_MAX);

        setSeekBarEvent();
    }

    protected void setSeekBarEvent() {
        mSeekBookPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Letting go of the thumb hides the whole toolbar, which also closes the balloon.
                hide();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                openBalloon();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags change the page; setProgress from updateScrollThumbPosition is
                // ignored here.
                if (fromUser) {
                    changeCurrentPage(progress);

                    // Cancels any pending report and posts a new one, so the listener hears only
                    // the page where the thumb rests for 80 ms.
                    mPageChangeHandler.removeMessages(0);
                    mPageChangeHandler.sendEmptyMessageDelayed(0, 80);
                }
            }
        });
    }

    protected void changeCurrentPage(int progress) {
        int numOfPages = mOnSetDataSourceListener.getNumberOfPagesInBookViewToolbar();

        // Example: with 101 pages, progress 100 gives ratio 0.2 and page 20, or 0.8 and page 80
        // when reversed. Because of truncation, only the end of the bar reaches the last page.
        float posRatio = (float)progress/SEEKBAR_MAX;
        if (reverseDirection) {
            posRatio = 1.0f - posRatio;
        }

        int pageInd = (int)((numOfPages-1)*posRatio);
        setBookPage(pageInd);
    }

    private void setBookPage(int pageInd) {
        // The data source must return at least three strings: title, page info and position text,
        // in that order.
        String[] texts = mOnSetDataSourceListener.getBalloonTextForPageAtIndex(pageInd);
        if (mMasterTitle != null)
            mMasterTitle.setText(texts[0]);

        if (mTitleForPage != null)
            mTitleForPage.setText(texts[1]);

        if (mPositionText != null)
            mPositionText.setText(texts[2]);

        mCurrentPage = pageInd;
    }

    protected void openBalloon() {
        if (mBalloonLayout != null) {
            if (!mIsBalloonVisible) {
                mIsBalloonVisible = true;
                AnimationFactory.fadeIn(mBalloonLayout);
            }
        }
    }

    protected void closeBalloon() {
        if (mBalloonLayout != null) {
            if (mIsBalloonVisible) {
                mIsBalloonVisible = false;
                AnimationFactory.fadeOut(mBalloonLayout);
            }
        }
    }

    public void updateScrollThumbPosition() {
        int numOfPages = mOnSetDataSourceListener.getNumberOfPagesInBookViewToolbar();
        int pageInd    = mOnSetDataSourceListener.getCurrentPageInBookViewToolbar();

        // Inverse of changeCurrentPage: page 20 of 101 gives 0.2 and progress 100, or 400 when
        // reversed. With a single page, 0/0 is NaN, which Math.round turns into progress 0.
        float positionRatio = (float)pageInd/(numOfPages-1);
        float progress = Math.round(positionRatio*SEEKBAR_MAX);
        if (reverseDirection) {
            progress = SEEKBAR_MAX - progress;
        }

        mSeekBookPage.setProgress((int)progress);

        // The texts and mCurrentPage follow the data source's exact page rather than the rounded
        // thumb position.
        setBookPage(pageInd);
    }

    public void show() {
        if (mIsVisible == false) {
            mIsVisible = true;

            // Made visible before the fade so the animation can be seen; the children are enabled
            // only when it ends.
            setVisibility(View.VISIBLE);

            AnimationFactory.fadeIn(this, ANIMATION_DURATION, new AnimationFactory.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    setEnabled(true);
                }
            });

            updateScrollThumbPosition();
            setBookPage(mOnSetDataSourceListener.getCurrentPageInBookViewToolbar());
        }
    }

    public void hide() {
        if (mIsVisible) {
            mIsVisible = false;
            // Disabled at once so the fading bar takes no input, and made invisible only after the
            // fade finishes.
            setEnabled(false);

            AnimationFactory.fadeOut(this, ANIMATION_DURATION, new AnimationFactory.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    setVisibility(View.INVISIBLE);
                }
            });

            closeBalloon();
        }
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);

        // Only direct children are switched; views nested deeper keep their own state.
        int childCnt = getChildCount();
        View child = null;
        for (int i = 0; i < childCnt; i++) {
            child = getChildAt(i);
            child.setEnabled(b);
        }
    }

    /**
     * seekBook layout 을 생성한다.
     */
    protected void setLayout() {}
    /**
     * Factories a subclass supplies; each is called once from initializeView, after setLayout.
     */
    protected abstract SeekBar createSeekBookPage();
    protected abstract TextView createMasterTitle();
    protected abstract TextView createTitleForPage();
    protected abstract TextView createPositionText();
    protected abstract View createBalloonLayout();
}
