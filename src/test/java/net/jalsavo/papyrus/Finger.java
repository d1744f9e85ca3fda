package net.jalsavo.papyrus;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * One finger on a view: touch events with their own clock, so a slow slide is a drag and a quick
 * one is a fling.
 */
final class Finger {
    private final View view;
    private final long downTime;
    private long time;
    private float x;
    private final float y;

    private Finger(View view, float x, float y) {
        this.view = view;
        this.downTime = SystemClock.uptimeMillis();
        this.time = downTime;
        this.x = x;
        this.y = y;
        send(MotionEvent.ACTION_DOWN);
    }

    static Finger down(View view, float x, float y) {
        return new Finger(view, x, y);
    }

    /** Slides to toX in steps of at most 20 px, every 100 ms (drag) or every 10 ms (fling). */
    Finger slideTo(float toX, boolean quick) {
        int steps = Math.max(1, (int) Math.ceil(Math.abs(toX - x) / 20));
        float fromX = x;
        for (int i = 1; i <= steps; i++) {
            time += quick ? 10 : 100;
            x = fromX + (toX - fromX) * i / steps;
            send(MotionEvent.ACTION_MOVE);
        }
        return this;
    }

    void up() {
        time += 10;
        send(MotionEvent.ACTION_UP);
    }

    static void tap(View view, float x, float y) {
        down(view, x, y).up();
    }

    private void send(int action) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
