/*
 * Pooled rectangle drawable with one color, returned to its factory's pool on recycle.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class RectDrawable extends Drawable {
	public int color;
	
	public RectDrawable(DrawableFactory factory) {
		super(factory);
	}
	
	@Override
	public void recycle() {
		DrawableFactory factory = getFactory();
		if (factory != null) {
			factory.recycle(this);
		}
	}
}
