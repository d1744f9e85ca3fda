/*
 * Turns a page's drawables into delegate calls. draw fetches drawables for the current selections,
 * and drawDrawables dispatches each by type to text, image, rectangle or border drawing.
 * Selections accumulate through addSelection until clearSelections and are copied to an array for
 * each draw. Text with color 0 gets a default color that callers may change, and every drawable is
 * recycled after it is handled.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PageRenderer {

	/**
	 * Drawing callbacks; each receives the renderer and the drawable's box coordinates.
	 */
	public interface Delegate {
		void drawText(PageRenderer renderer, float x, float y, float width, float height, String text, float offsetX, float offsetY, Font font, int color, String style);
		void drawImage(PageRenderer renderer, float x, float y, float width, float height, String fileName, String method, int capMask);
		void fillRect(PageRenderer renderer, float x, float y, float width, float height, int color);
		void drawBorder(PageRenderer renderer, float x, float y, float width, float height, float[] lineWidth, int[] lineColor, String[] lineStyle);
	}
	
	protected final Delegate mDelegate;
	// opaque black
	private int mDefaultTextColor = 0xFF000000;
	/**
	 * Null stands for no selections; the list is created on the first non-null addSelection.
	 */
	private ArrayList<Selection> mSelections = null;
	
	public PageRenderer(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public void setDefaultTextColor(int color) {
		mDefaultTextColor = color;
	}
	
	public void addSelection(Selection selection) {
		// Null selections are ignored.
		if (selection != null) {
			if (mSelections == null) {
				mSelections = new ArrayList<Selection>();
			}
			mSelections.add(selection);
		}
	}
	
	public void clearSelections() {
		// Dropping the list makes getSelections return null until a selection is added again.
		mSelections = null;
	}
	
	public void draw(Page page) {
		drawDrawables(page.getDrawables(getSelections()));
	}
	
	protected void drawDrawables(Drawable[] drawables) {
		for (int i = 0; i < drawables.length; i++) {
			Drawable drawable = drawables[i];
			if (drawable instanceof TextDrawable) {
				TextDrawable drawText = (TextDrawable)drawable;
				// Zero means no color was set, so the default applies: opaque black unless
				// setDefaultTextColor changed it.
				int color = drawText.color != 0 ? drawText.color : mDefaultTextColor;
				mDelegate.drawText(this, drawText.x, drawText.y, drawText.width, drawText.height, drawText.text, 
						drawText.offsetX, drawText.offsetY, drawText.font, color, drawText.decoration);
			}
			else if (drawable instanceof ImageDrawable) {
				ImageDrawable drawImage = (ImageDrawable)drawable;
				mDelegate.drawImage(this, drawImage.x, drawImage.y, drawImage.width, drawImage.height, drawImage.name, drawImage.method, drawImage.capMask);
			}
			else if (drawable instanceof RectDrawable) {
				RectDrawable drawRect = (RectDrawable)drawable;
				mDelegate.fillRect(this, drawRect.x, drawRect.y, drawRect.width, drawRect.height, drawRect.color);
			}
			else if (drawable instanceof BorderDrawable) {
				BorderDrawable drawBorder = (BorderDrawable)drawable;
				mDelegate.drawBorder(this, drawBorder.x, drawBorder.y, drawBorder.width, drawBorder.height, drawBorder.lineWidth, drawBorder.lineColor, drawBorder.lineStyle);				
			}
			// Runs after every branch, including for a type no branch matched, so a drawable must
			// not be used once this loop has passed it.
			drawable.recycle();
		}
	}
	
	/**
	 * Returns a fresh array copy on each call, or null when nothing was added since creation or
	 * the last clear.
	 */
	protected Selection[] getSelections() {
		Selection[] selections = null;
		if (mSelections != null) {
			selections = mSelections.toArray(new Selection[mSelections.size()]);
		}
		return selections;
	}
}
