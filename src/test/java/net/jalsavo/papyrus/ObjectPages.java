package net.jalsavo.papyrus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import org.robolectric.Robolectric;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * The test book under src/test/resources/objects (one page per group of object types) shown in a
 * PapyrusBookView of page size inside an activity; touches go in through the book view as the
 * window delivers them.
 */
class ObjectPages {
	static final int W = 320, H = 440;

	final PapyrusBook book;
	final PapyrusBookView bookView;
	/** "action:<object id>" and "link:<url>", in the order the object event listener heard them. */
	final ArrayList<String> events = new ArrayList<String>();
	private long mDownTime;

	ObjectPages() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		BaseKit.getInstance().initialize(activity);
		String dir = new File(ObjectPages.class.getResource("/objects/book.bon").getFile()).getParent();
		book = new PapyrusBook(dir, "objects");
		assertTrue(book.load());
		book.getObjectViewFactory().setObjectEventListener(new PapyrusObjectEventListener() {
			@Override
			public void setAction(PapyrusObjectView objectView, net.jalsavo.papyrus.sbml.Object object) {
				events.add("action:" + object.getProps().get("id"));
			}

			@Override
			public void linkClick(PapyrusSbmlView sbmlView, String url) {
				events.add("link:" + url);
			}
		});
		bookView = new PapyrusBookView(activity);
		activity.setContentView(bookView, new ViewGroup.LayoutParams(W, H));
		idle();
		bookView.setBook(book);
		idle();
	}

	/** Shows the page and returns its object view of the given id. */
	PapyrusObjectView open(int page, String id) {
		bookView.moveToPage(page, false);
		idle();
		return bookView.getObjectViewByID(id);
	}

	static Rect rect(PapyrusObjectView view) {
		return view.getObject().getRect();
	}

	/** Left edge of the current page view: 0 while no page turn is under way. */
	int pageLeft() {
		return bookView.pageViewBuffer.getView(0).getLeft();
	}

	void down(float x, float y) {
		mDownTime = SystemClock.uptimeMillis();
		send(MotionEvent.ACTION_DOWN, x, y);
	}

	void move(float x, float y) {
		SystemClock.sleep(20);
		send(MotionEvent.ACTION_MOVE, x, y);
	}

	void up(float x, float y) {
		SystemClock.sleep(20);
		send(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	void tap(float x, float y) {
		down(x, y);
		up(x, y);
	}

	/** Two taps 100 ms apart. */
	void doubleTap(float x, float y) {
		tap(x, y);
		SystemClock.sleep(100);
		tap(x, y);
	}

	/** A drag in steps of 10 pixels, without lifting. */
	void drag(float x0, float y0, float x1, float y1) {
		down(x0, y0);
		int steps = (int)Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10);
		for (int i = 1; i <= steps; i++) {
			move(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
	}

	private void send(int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
		bookView.dispatchTouchEvent(ev);
		ev.recycle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
