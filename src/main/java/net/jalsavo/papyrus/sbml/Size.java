package net.jalsavo.papyrus.sbml;

/**
 * Width and height in pixels; callers write the fields directly.
 */
public class Size {
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
