/*
 * Robolectric tests that drive the launcher activity through the Reader helper with taps, drags,
 * flings, toolbar buttons, the seek bar and the back key, checking the page index after each.
 * Together they pin page snapping and the ends of the book, the toolbar's showing and hiding, and
 * the back-key history and quit dialog.
 */
package net.jalsavo.man.sample.galaxys4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Turning pages, the toolbar and the back key of the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class BookViewTest {

	@Test
	public void dragFlingAndEdgeTapsTurnPagesAndTheEndsHold() {
		Reader r = Reader.start();
		int w = r.width();
		// Pages are counted from 0, so the last index is one under the total.
		int last = r.bookView.getTotalPages() - 1;
		assertEquals(0, r.page());

		r.tapLeftEdge();
		// A rightward fling, from 0.2 to 0.8 of the width, asks for the previous page, of which
		// page 0 has none.
		r.fling(w * 0.2f, w * 0.8f);
		assertEquals("the first page holds", 0, r.page());

		r.slowDrag(w * 0.9f, w * 0.3f);
		assertEquals("a drag past half the page snaps to the next", 1, r.page());
		// This drag covers 0.2 of the width, against 0.6 for the one above.
		r.slowDrag(w * 0.6f, w * 0.4f);
		assertEquals("a short drag snaps back", 1, r.page());

		r.tapRightEdge();
		assertEquals("an edge tap goes on from the page dragged to", 2, r.page());
		r.fling(w * 0.8f, w * 0.2f);
		assertEquals(3, r.page());
		r.tapLeftEdge();
		assertEquals(2, r.page());
		r.fling(w * 0.2f, w * 0.8f);
		assertEquals(1, r.page());

		// One tap more than needed from page 1 checks that extra edge taps stop at the last page:
		// with 10 pages, 10 taps from page 1 would reach index 11 if nothing held.
		for (int i = 0; i <= last; i++) {
			r.tapRightEdge();
		}
		assertEquals(last, r.page());
		r.fling(w * 0.8f, w * 0.2f);
		r.slowDrag(w * 0.9f, w * 0.1f);
		assertEquals("the last page holds", last, r.page());
	}

	@Test
	public void toolbarShowsPastPageTwoAndItsButtonsAndSeekBarMove() {
		Reader r = Reader.start();
		// On the cover, page 0, a centre tap leaves the toolbar hidden.
		r.tapCentre();
		assertFalse(r.toolbar.isVisible());

		r.tapRightEdge();
		r.tapRightEdge();
		r.tapRightEdge();
		assertEquals(3, r.page());
		r.tapCentre();
		assertTrue(r.toolbar.isVisible());
		assertEquals(View.VISIBLE, r.toolbar.getVisibility());
		r.tapCentre();
		assertFalse(r.toolbar.isVisible());
		// Hidden means INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, r.toolbar.getVisibility());

		r.tapCentre();
		r.activity.findViewById(R.id.homeButton).performClick();
		// The idle time lets the page move finish before the page is read.
		Reader.idle(1000);
		assertEquals(0, r.page());
		assertFalse(r.toolbar.isVisible());

		// The drag lands on page 1 and the two taps on page 3, so the contents button leads back
		// to page 2.
		r.slowDrag(r.width() * 0.9f, r.width() * 0.3f);
		r.tapRightEdge();
		r.tapRightEdge();
		r.tapCentre();
		r.activity.findViewById(R.id.contentsButton).performClick();
		Reader.idle(1000);
		assertEquals(2, r.page());
		assertFalse(r.toolbar.isVisible());

		r.tapRightEdge();
		r.tapCentre();
		SeekBar seekBar = (SeekBar) r.activity.findViewById(R.id.bookScroll);
		float end = seekBar.getWidth() - 1;
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; the drag
		// goes from the middle of the bar to its last pixel.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end / 2, 1, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, end, 1, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, end, 1, 0));
		Reader.idle(1000);
		assertEquals("the seek bar's end is the last page", r.bookView.getTotalPages() - 1, r.page());
		assertFalse(r.toolbar.isVisible());

		r.tapCentre();
		assertTrue(r.toolbar.isVisible());
		r.tapLeftEdge();
		assertFalse("the toolbar hides when the page move ends", r.toolbar.isVisible());
	}

	@Test
	public void backStepsThroughHistoryThenAsksToQuit() {
		Reader r = Reader.start();
		r.tapRightEdge();
		r.tapRightEdge();
		r.tapRightEdge();
		assertEquals(3, r.page());

		r.pressBack();
		Reader.idle(100);
		// The step back waits out the double-press window, so after 100 ms the page has not moved,
		// and after 300 more it has.
		assertEquals("nothing happens inside the double-press window", 3, r.page());
		Reader.idle(300);
		assertEquals(2, r.page());
		r.pressBack();
		Reader.idle(300);
		r.pressBack();
		Reader.idle(300);
		assertEquals(0, r.page());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		r.pressBack();
		Reader.idle(300);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the start of the history asks to quit", dialog.isShowing());
		assertEquals(r.activity.getString(R.string.dialog_msg_quit), shadowOf(dialog).getMessage().toString());
		assertEquals(r.activity.getString(R.string.dialog_title_notice), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(r.activity.isFinishing());

		// From page 1, two quick presses ask to quit again with a new dialog instead of stepping
		// back.
		r.tapRightEdge();
		r.pressBack();
		r.pressBack();
		Reader.idle(300);
		assertEquals("a double press does not step back", 1, r.page());
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit != dialog && quit.isShowing());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Reader.idle(0);
		assertTrue(r.activity.isFinishing());
	}
}
