package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A book whose book.bon says page-direction: right-to-left, shown by a PapyrusBookActivity in a
 * reversed PapyrusBookView and in a PapyrusBookViewR2L: page n lies at -n widths, so the next page
 * waits on the left.
 */
@RunWith(RobolectricTestRunner.class)
public class RightToLeftTest {

    @After
    public void unzoom() {
        PapyrusGlobalProperty.getInstance().setFloat(PapyrusGlobalProperty.SCALE_PROPERTY, 1.0f);
    }

    static TestBookActivity start(String book, String view) {
        TestBookActivity activity = Robolectric.buildActivity(TestBookActivity.class,
                TestBookActivity.intent(RuntimeEnvironment.getApplication(), book, view)).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static int left(PapyrusBookView view, int slot) {
        return view.pageViewBuffer.getView(slot).getLeft();
    }

    /** The view rests on the page: it shows it in slot 0, at the page's offset. */
    static void assertPage(PapyrusBookView view, int page, int offset) {
        assertEquals(page, view.getCurPage());
        assertEquals(page, ((PapyrusPageView) view.pageViewBuffer.getView(0)).getIndex());
        assertEquals(0, left(view, 0));
        assertEquals(offset, view.scrolledX, 0);
    }

    @Test
    public void dragsFlingsAndEdgeTapsTurnRightToLeft() {
        for (String kind : new String[] { "plain", "r2l" }) {
            PapyrusBookView view = start("rtl", kind).mBookView;
            int w = view.getWidth();
            float y = view.getHeight() / 2;
            assertEquals(4, view.getTotalPages());
            assertEquals(-w, left(view, 1));

            // A drag to the right past the middle turns to the next page.
            Finger.down(view, w * 0.1f, y).slideTo(w * 0.7f, false).up();
            idle();
            assertPage(view, 1, -w);

            // So does a short fling to the right; one to the left goes back.
            Finger.down(view, w * 0.4f, y).slideTo(w * 0.6f, true).up();
            idle();
            assertPage(view, 2, -2 * w);
            Finger.down(view, w * 0.6f, y).slideTo(w * 0.4f, true).up();
            idle();
            assertPage(view, 1, -w);

            // A tap on the left edge turns forward, on the right edge back.
            Finger.tap(view, 5, y);
            idle();
            assertPage(view, 2, -2 * w);
            Finger.tap(view, w - 5, y);
            idle();
            assertPage(view, 1, -w);

            // A short drag to the left springs back; the first page holds against a drag back.
            Finger.down(view, w * 0.6f, y).slideTo(w * 0.4f, false).up();
            idle();
            assertPage(view, 1, -w);
            view.moveToPage(0, false);
            Finger.down(view, w * 0.9f, y).slideTo(w * 0.1f, false).up();
            idle();
            assertPage(view, 0, 0);

            // Without animation the next and previous pages show at once.
            view.moveToNextPage(false);
            assertPage(view, 1, -w);
            view.moveToPrevPage(false);
            assertPage(view, 0, 0);
        }
    }

    @Test
    public void bookSetAgainScrollToPageAndObjectTapsKeepTheReverseLayout() {
        for (String kind : new String[] { "plain", "r2l" }) {
            TestBookActivity activity = start("rtl", kind);
            PapyrusBookView view = activity.mBookView;
            int w = view.getWidth();

            view.scrollToPage(2);
            assertPage(view, 2, -2 * w);

            // The book set again shows the page asked for last.
            view.moveToPage(1, false);
            activity.setBook(activity.book);
            assertPage(view, 1, -w);

            // A tap that an object hands on at the left edge turns forward.
            MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, view.getHeight() / 2, 0);
            view.onClickPage(tap);
            idle();
            assertPage(view, 2, -2 * w);
        }
    }

    @Test
    public void seekBarRunsFromTheRight() {
        TestBookActivity activity = start("rtl", "plain");
        PapyrusBookView view = activity.mBookView;
        int w = view.getWidth();
        SeekBar seekBar = activity.mBookViewToolbar.mSeekBookPage;

        // The left end of the bar is the last page, the right end the first.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        idle();
        assertPage(view, 3, -3 * w);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getMax(), true);
        idle();
        assertPage(view, 0, 0);

        // Shown on page 1 of 0..3, the thumb sits a third of the way in from the right.
        view.moveToPage(1, false);
        activity.mBookViewToolbar.show();
        assertEquals(333, seekBar.getProgress());
    }

    @Test
    public void zoomedPageHandsADragBackAtItsOwnPage() {
        PapyrusBookView view = start("rtl", "plain").mBookView;
        int w = view.getWidth();
        float y = view.getHeight() / 2;
        view.moveToPage(1, false);
        PapyrusGlobalProperty.getInstance().setFloat(PapyrusGlobalProperty.SCALE_PROPERTY, 2.0f);

        // The drag turns back on itself: the page view takes it over and the pages return to page 1.
        Finger finger = Finger.down(view, w * 0.5f, y).slideTo(w * 0.8f, false).slideTo(w * 0.3f, false);
        assertEquals(0, left(view, 0));
        assertEquals(-w, view.scrolledX, 0);
        finger.up();
        idle();
        assertPage(view, 1, -w);
    }
}
