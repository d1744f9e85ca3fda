package net.jalsavo.man.sample.galaxys4;

import java.time.Duration;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;

import net.jalsavo.man.sample.galaxys4.widget.BookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.sbml.Rect;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher activity as a user drives it in the tests: started on the bundled book, touched
 * through its book view, with the main looper's clock moved on as time passes.
 */
class Reader {
	final BookViewActivity activity;
	final PapyrusBookView bookView;
	final BookViewToolbar toolbar;
	private long downTime;

	private Reader(BookViewActivity activity) {
		this.activity = activity;
		bookView = (PapyrusBookView) activity.findViewById(R.id.bookView);
		toolbar = (BookViewToolbar) activity.findViewById(R.id.toolbar);
	}

	/** Starts the launcher activity; the book opens once the posted start-up code has run. */
	static Reader start() {
		BookViewActivity activity = Robolectric.buildActivity(BookViewActivity.class).setup().get();
		idle(0);
		return new Reader(activity);
	}

	static void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	int page() {
		return bookView.getCurPage();
	}

	int width() {
		return bookView.getWidth();
	}

	int height() {
		return bookView.getHeight();
	}

	private void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		bookView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap, then time for the tap to be confirmed and for the page move it starts to end. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	void tapLeftEdge() {
		tap(5, height() - 5);
	}

	void tapRightEdge() {
		tap(width() - 5, height() - 5);
	}

	void tapCentre() {
		tap(width() / 2, height() - 5);
	}

	/** Taps the middle of an object on the page shown. */
	void tapObject(String id) {
		Rect rect = bookView.getObjectViewByID(id).getObject().getRect();
		tap(rect.x + rect.width / 2, rect.y + rect.height / 2);
	}

	/** Moves the finger from fromX to toX in steps over the given time, then lifts it. */
	void drag(float fromX, float toX, long millis) {
		float y = height() / 2;
		int steps = 10;
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= steps; i++) {
			idle(millis / steps);
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, y);
		}
		touch(MotionEvent.ACTION_UP, toX, y);
		idle(1000);
	}

	/** A slow drag of the page, longer than a second. */
	void slowDrag(float fromX, float toX) {
		drag(fromX, toX, 1200);
	}

	/** A quick swipe. */
	void fling(float fromX, float toX) {
		drag(fromX, toX, 50);
	}

	void pressBack() {
		activity.onBackPressed();
	}
}
