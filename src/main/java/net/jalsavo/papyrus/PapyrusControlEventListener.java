/*
 * Callbacks for opening and closing a control and for asking whether it is open.
 */
package net.jalsavo.papyrus;

public interface PapyrusControlEventListener {
	public void open();
	public void close();
	public boolean isOpened();
}
