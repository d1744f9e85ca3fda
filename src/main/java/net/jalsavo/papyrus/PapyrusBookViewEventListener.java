/*
 * Callbacks for raw touch events and page clicks from a book view.
 */
package net.jalsavo.papyrus;

import android.view.MotionEvent;

public interface PapyrusBookViewEventListener {
    public boolean onTouchEvent(MotionEvent ev);
    public void onClickPage(MotionEvent ev);
}
