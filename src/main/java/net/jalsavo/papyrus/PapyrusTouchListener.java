package net.jalsavo.papyrus;

import android.view.MotionEvent;

/**
 * Views inside a page that take the touches the book view relays to them.
 */
public interface PapyrusTouchListener {
	boolean onRelayedTouchEvent(MotionEvent event);
	void onNotifyReloadProperty();
}
