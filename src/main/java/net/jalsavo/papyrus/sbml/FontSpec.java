package net.jalsavo.papyrus.sbml;

/**
 * Mutable set of font attributes that FontFactory.createFont(FontSpec) passes field by field to
 * the abstract createFont.
 */
public class FontSpec {
	
	public String family;
	public float size;
	public int weight;
	public int style;
	public boolean noScale;
	
	public FontSpec(String family, float size, int weight, int style, boolean noScale) {
		this.family = family;
		this.size = size;
		this.weight = weight;
		this.style = style;
		this.noScale = noScale;
	}
}
