/*
 * Shows a test book in a reader activity. The intent's extras choose both the book and the kind of
 * book view: its book is opened from the test resources and its view is picked by createBookView.
 * onCreate sets up BaseKit before the superclass's onCreate and then lays out mBookView and
 * mBookViewToolbar. Both must be non-null once super.onCreate returns, because they are added to
 * the layout right after it. The book is compiled and set only after that layout is the content
 * view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * A reader activity as a caller of the library writes one: it shows the test book named by the
 * intent in the book view named by the intent, with a toolbar holding a seek bar.
 */
public class TestBookActivity extends PapyrusBookActivity {

    static final String EXTRA_BOOK = "book";
    static final String EXTRA_VIEW = "view";

    /**
     * Kept so that a test can hand the same instance to setBook again.
     */
    PapyrusBook book;

    static Intent intent(Context context, String book, String view) {
        return new Intent(context, TestBookActivity.class).putExtra(EXTRA_BOOK, book).putExtra(EXTRA_VIEW, view);
    }

    /** Opens and compiles a book of src/test/resources/reader/ from its directory. */
    static PapyrusBook openBook(String name) {
        // Class.getResource returns null for a book name with no book.bon, so a wrong name fails
        // here with a NullPointerException.
        File dir = new File(TestBookActivity.class.getResource("/reader/" + name + "/book.bon").getPath()).getParentFile();
        PapyrusBook book = new PapyrusBook(dir.getPath(), name);
        book.load();
        return book;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseKit.getInstance().initialize(this);
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.addView(mBookView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(mBookViewToolbar);
        setContentView(root);

        // The book is loaded only after the views are in the window, so setBook finds them in
        // place.
        book = openBook(getIntent().getStringExtra(EXTRA_BOOK));
        setBook(book);
    }

    @Override
    protected PapyrusBookView createBookView() {
        // The constant's equals takes a missing extra as well. Any value other than r2l, slide or
        // curl, including null, gives the plain PapyrusBookView.
        String view = getIntent().getStringExtra(EXTRA_VIEW);
        if ("r2l".equals(view)) {
            return new PapyrusBookViewR2L(this);
        } else if ("slide".equals(view)) {
            return new PapyrusBookViewV2(this, PageTurnEffector.PAGE_EFF.SLIDE);
        } else if ("curl".equals(view)) {
            return new PapyrusBookViewV2(this, PageTurnEffector.PAGE_EFF.CURL);
        }
        return new PapyrusBookView(this);
    }

    @Override
    protected PapyrusBookViewToolbar createBookViewToolbar() {
        return new Toolbar(this);
    }

    @Override
    protected void onFullScreenStateChanged(boolean isFullscreen, int y) {
    }

    /**
     * Only the seek bar is built. Each of the other create methods returns null.
     */
    static class Toolbar extends PapyrusBookViewToolbar {
        Toolbar(Context context) {
            super(context);
        }

        @Override
        protected SeekBar createSeekBookPage() {
            SeekBar seekBar = new SeekBar(getContext());
            // Added to the toolbar itself, so it shows whenever the toolbar is shown.
            addView(seekBar);
            return seekBar;
        }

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
    }
}
