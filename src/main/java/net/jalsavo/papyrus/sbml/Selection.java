/*
 * Mutable record of a text range, by offset and length, with its styling.
 */
package net.jalsavo.papyrus.sbml;

public class Selection {
	public long offset = 0;
	public long length = 0;
	public int textColor = 0;
	public String textDecoration = "";
	public int highlightColor = 0;
}
