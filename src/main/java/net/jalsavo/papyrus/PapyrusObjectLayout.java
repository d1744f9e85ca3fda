/*
 * A view group that holds object views at the absolute positions of their rects. It releases them
 * on removal and relays touch and reload notices to those that implement PapyrusTouchListener.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusObjectLayout extends ViewGroup implements PapyrusTouchListener {

	/**
	 * Kept in insertion order, which is also the order of the children in this group.
	 */
	private final ArrayList<PapyrusObjectView> mObjectViews = new ArrayList<PapyrusObjectView>();

	public PapyrusObjectLayout(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void removeAllObjectViews() {
		for (int i = 0; i < mObjectViews.size(); i++) {
			PapyrusObjectView objectView = mObjectViews.get(i);
			// Each view is released before it is detached.
			objectView.release();
			removeView(objectView);
		}
		mObjectViews.clear();
	}

	public void addObjectView(PapyrusObjectView objectView) {
		Rect rect = objectView.getObject().getRect();
		addView(objectView);
		// Positioned immediately because onLayout here does nothing; this layout call is the only
		// placement the view gets.
		objectView.layout((int)rect.x, (int)rect.y, (int)(rect.x + rect.width), (int)(rect.y + rect.height));
		mObjectViews.add(objectView);
	}

	public ArrayList<PapyrusObjectView> getObjectViews() {
		return mObjectViews;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Children are measured with this group's own specs; their positions still come from
		// addObjectView.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onRelayedTouchEvent(MotionEvent event) {
		// Walks from the last added view to the first and stops at the first one that consumes the
		// event.
		for (int i = mObjectViews.size() - 1; i >= 0; i--) {
			PapyrusObjectView objectView = mObjectViews.get(i);
			if (objectView instanceof PapyrusTouchListener) {
				PapyrusTouchListener view = (PapyrusTouchListener)objectView;
				if (view.onRelayedTouchEvent(event)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onNotifyReloadProperty() {
		// Every listener is notified, in reverse order, with no early stop.
		for (int i = mObjectViews.size() - 1; i >= 0; i--) {
			PapyrusObjectView objectView = mObjectViews.get(i);
			if (objectView instanceof PapyrusTouchListener) {
				PapyrusTouchListener view = (PapyrusTouchListener)objectView;
				view.onNotifyReloadProperty();
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

	}
}
