/*
 * Supplies the selections that a page content view draws on each redraw.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Selection;

public interface PapyrusPageContentViewDataSource {
	public Selection[] getSelections();
}
