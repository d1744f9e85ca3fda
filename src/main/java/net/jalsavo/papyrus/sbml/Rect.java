package net.jalsavo.papyrus.sbml;

/**
 * Position and size in page pixels; callers write the fields directly.
 */
public class Rect {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
