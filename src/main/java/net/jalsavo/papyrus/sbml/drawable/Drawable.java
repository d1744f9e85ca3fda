package net.jalsavo.papyrus.sbml.drawable;

/**
 * A positioned item of a page's drawing list, pooled by the DrawableFactory that made it.
 */
public abstract class Drawable {
	public float x;
	public float y;
	public float width;
	public float height;

	private final DrawableFactory mFactory;

	protected Drawable(DrawableFactory factory) {
		mFactory = factory;
	}

	public DrawableFactory getFactory() {
		return mFactory;
	}

	void setRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public abstract void recycle();
}
