package net.jalsavo.papyrus.basekit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A web view that plays one video of the video site in its embedded player. Touches reach it
 * relayed in its parent's parent coordinates (the page's object layout).
 */
public class BKYouTubeView extends WebView {

	public interface Delegate {
		void onWebViewAttached();
	}

	private static final String EMBED_URL = "https://www.youtube.com/embed/";

	private Delegate mDelegate = null;
	private boolean mIsFocus = false;

	public BKYouTubeView(Context context) {
		super(context);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setVideoID(String videoID) {
		getSettings().setJavaScriptEnabled(true);
		loadUrl(EMBED_URL + videoID);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mDelegate != null) {
			mDelegate.onWebViewAttached();
		}
	}

	/**
	 * A gesture that starts inside the view is passed to the player and kept by it until it ends.
	 */
	public boolean onRelayedTouchEvent(MotionEvent ev) {
		View parent = (View)getParent();
		float left = parent.getLeft() + getLeft();
		float top = parent.getTop() + getTop();
		int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			// The size that the owner gives, which a web view reports before it is laid out too.
			ViewGroup.LayoutParams size = getLayoutParams();
			float x = ev.getX() - left;
			float y = ev.getY() - top;
			mIsFocus = x >= 0 && y >= 0 && x < size.width && y < size.height;
		}
		if (!mIsFocus) {
			return false;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIsFocus = false;
		}

		MotionEvent localEvent = MotionEvent.obtain(ev);
		localEvent.offsetLocation(-left, -top);
		dispatchTouchEvent(localEvent);
		localEvent.recycle();
		return true;
	}
}
