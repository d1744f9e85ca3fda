/*
 * Hands out rectangle, text, image and border drawables, keeping one pool per type and reusing a
 * pooled instance before allocating a new one. A create call takes the first pooled instance if
 * there is one, otherwise constructs one bound to this factory, then overwrites its bounds and
 * each type-specific field passed in. Drawables go back to their pool through their own recycle
 * method, which calls the matching protected recycle here.
 */
package net.jalsavo.papyrus.sbml.drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Font;

public class DrawableFactory {
	private final ArrayList<RectDrawable> mRectDrawables = new ArrayList<RectDrawable>();
	private final ArrayList<TextDrawable> mTextDrawables = new ArrayList<TextDrawable>();
	private final ArrayList<ImageDrawable> mImageDrawables = new ArrayList<ImageDrawable>();
	private final ArrayList<BorderDrawable> mBorderDrawables = new ArrayList<BorderDrawable>();

	public RectDrawable createRectDrawable(float x, float y, float width, float height, int color) {
		RectDrawable drawable;
		if (mRectDrawables.size() > 0) {
			// remove(0) takes from the front and shifts the rest, so pooled instances are reused
			// oldest first.
			drawable = mRectDrawables.remove(0);
		} else {
			drawable = new RectDrawable(this);
		}
		// Each field is set here because a recycled instance may still hold values from its
		// previous use.
		drawable.setRect(x, y, width, height);
		drawable.color = color;
		return drawable;
	}
	
	public TextDrawable createTextDrawable(float x, float y, float width, float height, float offsetX, float offsetY, String text, Font font, int color, String decoration) {
		TextDrawable drawable;
		if (mTextDrawables.size() > 0) {
			drawable = mTextDrawables.remove(0);
		} else {
			drawable = new TextDrawable(this);
		}
		drawable.setRect(x, y, width, height);
		drawable.offsetX = offsetX;
		drawable.offsetY = offsetY;
		drawable.text = text;
		drawable.font = font;
		drawable.color = color;
		drawable.decoration = decoration;
		return drawable;
	}

	public ImageDrawable createImageDrawable(float x, float y, float width, float height, String name, String method, int capMask) {
		ImageDrawable drawable;
		if (mImageDrawables.size() > 0) {
			drawable = mImageDrawables.remove(0);
		} else {
			drawable = new ImageDrawable(this);
		}
		drawable.setRect(x, y, width, height);
		drawable.name = name;
		drawable.method = method;
		drawable.capMask = capMask;
		return drawable;
	}
	
	public BorderDrawable createBorderDrawable(float x, float y, float width, float height, float[] lineWidth, int[] lineColor, String[] lineStyle) {
		BorderDrawable drawable;
		if (mBorderDrawables.size() > 0) {
			drawable = mBorderDrawables.remove(0);
		} else {
			drawable = new BorderDrawable(this);
		}
		drawable.setRect(x, y, width, height);
		drawable.lineWidth = lineWidth;
		drawable.lineColor = lineColor;
		drawable.lineStyle = lineStyle;
		return drawable;
	}
	
	/**
	 * No duplicate check: recycling one instance twice lets two later create calls return the same
	 * object.
	 */
	protected void recycle(RectDrawable drawable) {
		mRectDrawables.add(drawable);
	}
	
	protected void recycle(TextDrawable drawable) {
		mTextDrawables.add(drawable);
	}
	
	protected void recycle(ImageDrawable drawable) {
		mImageDrawables.add(drawable);
	}
	
	protected void recycle(BorderDrawable drawable) {
		mBorderDrawables.add(drawable);
	}
}
