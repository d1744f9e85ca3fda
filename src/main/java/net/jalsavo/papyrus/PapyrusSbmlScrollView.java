package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * The "sbml" object: the markup page named by its "filename" prop, laid out at the object's width
 * and scrolled up and down inside the object's rect by relayed drags. A sideways drag, or a drag
 * past the top or bottom end, is handed back to page turning; touches that do not scroll reach the
 * objects and links of the embedded page.
 */
@SuppressLint("ViewConstructor")
public class PapyrusSbmlScrollView extends PapyrusObjectView implements PapyrusTouchListener {

	private final PapyrusSbmlView mSbmlView;
	private PointF mDownPoint = null;
	private PointF mLastPoint = null;
	private boolean mIsScrolling = false;

	public static Size getObjectSize(PapyrusObjectHelper objectHelper) {
		return PapyrusObjectView.getContentSize(objectHelper);
	}

	public PapyrusSbmlScrollView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper, PapyrusObjectViewFactory objectViewFactory) {
		super(context, object, objectHelper);

		Rect rect = getObject().getRect();
		mSbmlView = new PapyrusSbmlView(context, mResourceLoader, objectViewFactory);
		addView(mSbmlView);
		String filename = getObject().getProps().get("filename");
		if (filename != null && filename.length() > 0) {
			mSbmlView.loadFile(filename, rect.width);
		}
		layoutSbmlView();
	}

	private void layoutSbmlView() {
		int width = (int)getObject().getRect().width;
		int height = (int)Math.ceil(mSbmlView.getPageLayout().height);
		mSbmlView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mSbmlView.layout(0, 0, width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutSbmlView();
	}

	private int getMaxScrollY() {
		return Math.max(0, mSbmlView.getHeight() - (int)getObject().getRect().height);
	}

	@Override
	public void release() {
		mSbmlView.release();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches reach the embedded page only through onRelayedTouchEvent.
		return false;
	}

	//==============================================================================================
	// PapyrusTouchListener implementation
	//

	@Override
	public void onNotifyReloadProperty() {
		// Do nothing. This object does not support this event.
	}

	@Override
	public boolean onRelayedTouchEvent(MotionEvent ev) {
		Rect rect = getObject().getRect();
		float x = ev.getX() - rect.x;
		float y = ev.getY() - rect.y;
		int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			if (x < 0 || y < 0 || x >= rect.width || y >= rect.height) {
				mDownPoint = null;
				return false;
			}
			mDownPoint = new PointF(x, y);
			mLastPoint = new PointF(x, y);
			mIsScrolling = false;
		} else if (mDownPoint == null) {
			return false;
		}

		if (action == MotionEvent.ACTION_MOVE && !mIsScrolling) {
			float dx = x - mDownPoint.x;
			float dy = y - mDownPoint.y;
			// Moves under 5 pixels are swallowed until the direction of the drag is clear.
			if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
				return true;
			}
			int scrollY = getScrollY();
			if (Math.abs(dx) > Math.abs(dy) || (dy > 0 && scrollY <= 0) || (dy < 0 && scrollY >= getMaxScrollY())) {
				mDownPoint = null;
				relayToPage(MotionEvent.ACTION_CANCEL, ev, x, y);
				return false;
			}
			mIsScrolling = true;
			relayToPage(MotionEvent.ACTION_CANCEL, ev, x, y);
		}

		if (mIsScrolling) {
			if (action == MotionEvent.ACTION_MOVE) {
				int scrollY = (int)(getScrollY() - (y - mLastPoint.y));
				scrollTo(0, Math.max(0, Math.min(getMaxScrollY(), scrollY)));
				mLastPoint.set(x, y);
			}
		} else {
			relayToPage(action, ev, x, y);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDownPoint = null;
		}
		return true;
	}

	private void relayToPage(int action, MotionEvent ev, float x, float y) {
		MotionEvent pageEvent = MotionEvent.obtain(ev);
		pageEvent.setAction(action);
		pageEvent.setLocation(x, y + getScrollY());
		mSbmlView.onTouchEvent(pageEvent);
		pageEvent.recycle();
	}
}
