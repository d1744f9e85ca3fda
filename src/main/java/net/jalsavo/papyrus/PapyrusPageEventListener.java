/*
 * Callbacks for page clicks at a point, page changes, bookmark toggling and showing or hiding the
 * book menu.
 */
package net.jalsavo.papyrus;

public interface PapyrusPageEventListener {
	public void onPageClicked(int x, int y);
	public void onPageChanged(int index);
	public void onBookmarkToggle();
	public void onBookMenuHide();
	public boolean isBookMenuShown();
}
