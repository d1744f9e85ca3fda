/*
 * Pooled drawable for a text run with font, color, decoration and an x/y offset.
 */
package net.jalsavo.papyrus.sbml.drawable;

import net.jalsavo.papyrus.sbml.Font;

public class TextDrawable extends Drawable {
	public float offsetX;
	public float offsetY;
	public String text;
	public Font font;
	public int color;
	public String decoration;
	
	public TextDrawable(DrawableFactory factory) {
		super(factory);
	}
	
	@Override
	public void recycle() {
		// Clearing these references keeps a pooled instance from holding the text, font or
		// decoration.
		text = null;
		font = null;
		decoration = null;
		DrawableFactory factory = getFactory();
		if (factory != null) {
			factory.recycle(this);
		}
	}
}
