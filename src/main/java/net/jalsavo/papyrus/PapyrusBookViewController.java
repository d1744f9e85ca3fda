/*
 * Wires a set of book reader views found in a layout by resource id and acts as their page, object
 * and toolbar listener. setUiResources must run first: it looks up the book view, overlay, title
 * bar, toolbar, search and settings views and the brightness mask, and registers this controller
 * on the book view and the toolbar. setBook then attaches a book and opens a given page, and the
 * getters expose the found views to callers.
 */
package net.jalsavo.papyrus;

import android.view.View;

import junit.framework.Assert;

public class PapyrusBookViewController implements PapyrusObjectEventListener, PapyrusPageEventListener, PapyrusBookViewToolbarV2.OnSetDataSourceListener {

    private View brightnessMask;
    private PapyrusBookView bookView;
    private PapyrusBookOverlayView bookOverlayView;
    private PapyrusBookViewTitleBar titleBar;
    private PapyrusBookViewToolbarV2 toolbar;
    private PapyrusSearchView searchView;
    private PapyrusSettingsView settingsView;


    /**
     * Supplies the view ids that setUiResources looks up under the root view; each id must resolve
     * to a view of the class it is cast to, or the cast throws.
     */
    public interface ResManager {
        public int getResIdBookView();
        public int getResIdBookOverlayView();
        public int getResIdBookViewTitleBar();
        public int getResIdBookViewToolbar();
        public int getResIdSearchView();
        public int getResIdSettingsView();
        public int getResIdBrightnessMask();
    }

    public void setUiResources(View viewRoot, ResManager resManager){
        bookView = (PapyrusBookView) viewRoot.findViewById(resManager.getResIdBookView());
        bookView.setPapyrusPageEventListener(this);

        bookOverlayView = (PapyrusBookOverlayView) viewRoot.findViewById(resManager.getResIdBookOverlayView());

        titleBar = (PapyrusBookViewTitleBar) viewRoot.findViewById(resManager.getResIdBookViewTitleBar());

        //Toolbar
        toolbar = (PapyrusBookViewToolbarV2) viewRoot.findViewById(resManager.getResIdBookViewToolbar());
        toolbar.setDataSourceListener(this);

        searchView = (PapyrusSearchView) viewRoot.findViewById(resManager.getResIdSearchView());

        settingsView = (PapyrusSettingsView) viewRoot.findViewById(resManager.getResIdSettingsView());
        brightnessMask = viewRoot.findViewById(resManager.getResIdBrightnessMask());
    }

    /**
     * Releases the book view's cached views and drops every view reference when the controller is
     * finalized.
     */
    @Override
    public void finalize(){
        bookView.cleanUpCacheView();
        bookView = null;
        bookOverlayView = null;
        titleBar = null;
        toolbar = null;
        searchView = null;
        settingsView = null;
        brightnessMask = null;
    }

    public PapyrusBookView getBookView() {
        return bookView;
    }

    public PapyrusBookViewTitleBar getBookViewTitleBar() {
        return titleBar;
    }

    public PapyrusBookViewToolbarV2 getBookViewToolbar() {
        return toolbar;
    }

    public PapyrusSearchView getSearchView() {
        return searchView;
    }

    public PapyrusSettingsView getSettingsView() {
        return settingsView;
    }

    public void setBook(PapyrusBook book, int pageIndex) {
        // setUiResources must have run so that bookView has been found.
        Assert.assertNotNull(bookView);

        book.getObjectViewFactory().setObjectEventListener(this);
        // Paging direction is set before the book, then the view opens pageIndex without
        // animation.
        bookView.setReverseDirection(book.getPageDirection() == PapyrusBook.PageDirection.PapyrusBookPageDirectionRightToLeft);
        bookView.setBook(book);

        bookView.moveToPage(pageIndex, false);
    }

    public void setCurrentPage(int pageIndex, boolean animated) {
        bookView.moveToPage(pageIndex, animated);
    }

    public void setLocation(int location, boolean animated) {
        Assert.assertNull(null);
    }

    public void jumpToBookAnchor(int bookAnchor, int duration) {
        Assert.assertNull(null);
    }

    public void presentContentsView() {
        Assert.assertNull(null);
    }

    public void dismissContentsViewAnimated(boolean animated) {
        Assert.assertNull(null);
    }

    public void presentMarksViewWithViewMode(PapyrusMarksView.Mode viewMode) {
        Assert.assertNull(null);
    }

    public void dismissMarksViewAnimated(boolean animated) {
        Assert.assertNull(null);
    }


    /* BookViewToolbar.DataSource */

    public boolean isBookMenuShown() {
        // Reports the menu as hidden; the toolbar's page numbers come from the two methods below,
        // which read the book view.
        return false;
    }

    public void onBookMenuHide() {
    }

    public void onBookmarkToggle() {

    }

    public int getCurrentPageInBookViewToolbar() {
        return bookView.getCurPage();
    }

    public int getNumberOfPagesInBookViewToolbar() {
        return bookView.getTotalPages();
    }

    /**
     * Gives no balloon text for any page.
     */
    public String[] getBalloonTextForPageAtIndex(int index) {
        return null;
    }

    public void scrollThumbMovedToPage(int index) {
    }

    /* PapyrusObjectEventListener */

    public void setAction(PapyrusObjectView objectView, net.jalsavo.papyrus.sbml.Object object) {

    }

    public void linkClick(PapyrusSbmlView sbmlView, String linkUrl) {

    }


    /* PapyrusPageEventListener */

    public void onPageClicked(int hitZone, int location) {

    }

    public void onPageChanged(int location) {

    }

}
