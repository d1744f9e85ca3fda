/*
 * Pooled drawable naming an image, a method string and a cap mask; recycle clears the two strings
 * before pooling.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class ImageDrawable extends Drawable {
	public String name;
	public String method;
	public int capMask;
	
	public ImageDrawable(DrawableFactory factory) {
		super(factory);
	}
	
	@Override
	public void recycle() {
		name = null;
		method = null;
		DrawableFactory factory = getFactory();
		if (factory != null) {
			factory.recycle(this);
		}
	}
}
