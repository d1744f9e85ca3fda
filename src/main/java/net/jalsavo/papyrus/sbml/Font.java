package net.jalsavo.papyrus.sbml;

/**
 * Font metrics contract; lineHeight is ascent minus descent, so ascent 12 with descent -4 gives
 * 16.
 */
public abstract class Font {

	public static int WEIGHT_NORMAL = 400;
	public static int WEIGHT_BOLD = 700;

	public static int STYLE_ITALIC = 1;
	
	abstract public float measureText(String text);
	abstract public float ascent();
	abstract public float descent();
	
	public float lineHeight() {
		return ascent() - descent();
	}
}
