package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;

/**
 * Inputs for Compiler.compilePage: a page layout and a list of files, both created empty.
 */
public class PageCompileParams {

	public final Page.Layout layout;
	public final ArrayList<String> files;
	
	public PageCompileParams() {
		this.layout = new Page.Layout();
		this.files = new ArrayList<String>();
	}
}
