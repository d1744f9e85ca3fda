/*
 * Pooled drawable holding arrays of border line widths, colors and styles.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class BorderDrawable extends Drawable {
	public float[] lineWidth;
	public int[] lineColor;
	public String[] lineStyle;
	
	BorderDrawable(DrawableFactory factory) {
		super(factory);
	}
	
	@Override
	public void recycle() {
		// The arrays are cleared before pooling; without a factory the instance is simply dropped.
		lineWidth = null;
		lineColor = null;
		lineStyle = null;
		DrawableFactory factory = getFactory();
		if (factory != null) {
			factory.recycle(this);
		}
	}
}
