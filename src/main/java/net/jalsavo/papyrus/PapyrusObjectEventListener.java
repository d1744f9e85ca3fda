/*
 * Callbacks from object views for attaching an action to an object and for following a clicked
 * link.
 */
package net.jalsavo.papyrus;

public interface PapyrusObjectEventListener {
	void setAction(PapyrusObjectView objectView, net.jalsavo.papyrus.sbml.Object object);
	void linkClick(PapyrusSbmlView sbmlView, String url);
}
