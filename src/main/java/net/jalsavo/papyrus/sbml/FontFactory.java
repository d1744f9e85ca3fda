package net.jalsavo.papyrus.sbml;

/**
 * Creates fonts from separate attributes; the FontSpec overload unpacks a spec into the abstract
 * method that subclasses provide.
 */
public abstract class FontFactory {

	abstract public Font createFont(String family, float size, int weight, int style, boolean noScale);

	public Font createFont(FontSpec fontSpec) {
		return createFont(fontSpec.family, fontSpec.size, fontSpec.weight, fontSpec.style, fontSpec.noScale);
	}
}
