/*
 * Reader toolbar built on the Papyrus base toolbar: it inflates its own layout with a home button,
 * a contents button and a page seek bar, and forwards button taps to a Delegate. It supplies no
 * title, position text or balloon views to the base class. Dragging the seek bar opens the
 * balloon, and releasing it hides the toolbar and jumps to the chosen page. show and hide also
 * enable or disable both buttons, so they can't be tapped while the toolbar is hidden.
 */
package net.jalsavo.man.sample.galaxys4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.jalsavo.man.sample.galaxys4.R;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;

public class BookViewToolbar extends PapyrusBookViewToolbar {

    /**
     * Callbacks for the two buttons; they are only called if a delegate has been set through
     * setOnDelegate.
     */
    public interface Delegate {
        void onHomeButtonClicked();
        void onContentsButtonClicked();
    }

    private Delegate mDelegate = null;
    private View mHomeButton;
    private View mContentsButton;

    public BookViewToolbar(Context context) {
        super(context);
    }

    public BookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public void setOnDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Inflates the layout into this view itself. The button fields are assigned here, so show and
     * hide rely on this method having run first.
     */
    @Override
    protected void setLayout() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bookview_toolbar, this);

        // 홈 버튼 설정
        mHomeButton = findViewById(R.id.homeButton);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, not at wiring time, so a delegate set or cleared later
                // still takes effect.
                if (mDelegate != null) {
                    mDelegate.onHomeButtonClicked();
                }
            }
        });

        // 목차 버튼 설정
        mContentsButton = findViewById(R.id.contentsButton);
        mContentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onContentsButtonClicked();
                }
            }
        });
    }

    /**
     * Looks the bar up in the layout inflated by setLayout, so it finds it only once that
     * inflation has been done.
     */
    @Override
    protected SeekBar createSeekBookPage() {
        return (SeekBar)findViewById(R.id.bookScroll);
    }

    /**
     * Returns null because this layout has no master title view; the same holds for the page
     * title, position text and balloon below.
     */
    @Override
    protected TextView createMasterTitle() {
        return null;
    }

    @Override
    protected TextView createTitleForPage() {
        return null;
    }

    @Override
    protected TextView createPositionText() {
        return null;
    }

    @Override
    protected View createBalloonLayout() {
        return null;
    }

    /**
     * Attaches to the base class's mSeekBookPage. Progress changes during a drag are ignored; the
     * page changes only when the touch ends.
     */
    @Override
    protected void setSeekBarEvent() {
        mSeekBookPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BookViewToolbar.this.openBalloon();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The toolbar is hidden first, then the bar's final progress is passed to
                // changeCurrentPage as the target page.
                BookViewToolbar.this.hide();
                BookViewToolbar.this.changeCurrentPage(seekBar.getProgress());
                BookViewToolbar.this.scrollThumbMovedToPage();
            }
        });
    }

    /**
     * Calls super first, then enables the buttons to match the visible state.
     */
    @Override
    public void show() {
        super.show();

        mHomeButton.setEnabled(true);
        mContentsButton.setEnabled(true);
    }

    /**
     * Both buttons are disabled, so a hidden toolbar doesn't react to taps.
     */
    @Override
    public void hide() {
        super.hide();

        mHomeButton.setEnabled(false);
        mContentsButton.setEnabled(false);
    }
}
