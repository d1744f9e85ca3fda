/*
 * Hosts a paged book view inside an Activity and acts as its page, object and toolbar listener.
 * onCreate builds an overlay layout that places named item views at the Rect stored in their tag,
 * asks the subclass for the book view and an optional toolbar, and wires both to this activity.
 * setBook must follow to hand over the book and link its object view factory. Page taps first
 * close an open overlay control, otherwise they toggle the toolbar together with full-screen mode,
 * and onFullScreenStateChanged reports each switch to the subclass with a vertical offset.
 */
package net.jalsavo.papyrus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Selection;

public abstract class PapyrusBookActivity extends Activity	implements PapyrusPageEventListener, PapyrusObjectEventListener, PapyrusBookViewToolbar.OnSetDataSourceListener, PapyrusPageContentViewDataSource {

    /**
     * Overlay container handed to the book view; the children registered through put are laid out
     * here.
     */
    protected ViewGroup mLayout;
    protected PapyrusBookView mBookView;
    protected PapyrusBookViewToolbar mBookViewToolbar;
    /**
     * Overlay item views by name, kept in step with the children of mLayout by put, remove and
     * clear.
     */
    protected HashMap<String, View> mItemViews;

    protected abstract PapyrusBookView createBookView();
    protected abstract PapyrusBookViewToolbar createBookViewToolbar();
    protected abstract void onFullScreenStateChanged(boolean isFullscreen, int y);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Positions each child by the Rect in its tag, e.g. x=10, y=20, width=100, height=50 lays
        // it out from (10,20) to (110,70); children without a Rect tag are not placed.
        mLayout = new ViewGroup(BaseKit.getInstance().getContext()) {
            protected void onLayout (boolean changed, int l, int t, int r, int b) {
                int count = this.getChildCount();
                int i;
                for (i = 0; i < count; i++) {
                    View subView = this.getChildAt(i);
                    if ( subView.getTag() instanceof Rect ) {
                        Rect rect = (Rect) subView.getTag();
                        subView.layout((int) rect.x, (int) rect.y, (int) (rect.x+rect.width), (int) (rect.y+rect.height));
                    }
                }
            }
        };
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mItemViews = new HashMap<String, View>();

        // The book view exists only after this point, so setBook and the toolbar callbacks that
        // use mBookView need onCreate to have run.
        mBookView = createBookView();
        mBookView.setPapyrusPageEventListener(this);
        mBookView.setOverlayView(mLayout);

        // Create a BookViewToolbar
        mBookViewToolbar = createBookViewToolbar();
        // The toolbar is optional, and each later use of it checks for null.
        if ( mBookViewToolbar != null ) {
            mBookViewToolbar.setDataSourceListener(this);
        }
    }

    protected void setBook(PapyrusBook book) {
        // A right-to-left book reverses paging in both the book view and the toolbar so the two
        // agree.
        boolean reverseDirection = (book.getPageDirection() == PapyrusBook.PageDirection.PapyrusBookPageDirectionRightToLeft);
        mBookView.setReverseDirection(reverseDirection);
        if ( mBookViewToolbar != null ) {
            mBookViewToolbar.setReverseDirection(reverseDirection);
        }

        // The factory gets its listeners before the book reaches the view, so object views it
        // creates report actions and links to this activity and view events to mBookView.
        mBookView.setPageContentViewDataSource(this);
        
        book.getObjectViewFactory().setObjectEventListener(this);
        book.getObjectViewFactory().setBookViewEventListener(mBookView);
        
        mBookView.setBook(book);
    }
    
    public View getView() {
        return mLayout;
    }

    protected void setFullScreenView(boolean isFullScreen) {
        // y is 0 in full screen and minus the status bar height otherwise, e.g. -24 with a
        // 24-pixel status bar; the subclass receives it through onFullScreenStateChanged.
        int y;
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            y = 0;
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            y = -DisplayUtils.getInstance().getStatusBarHeight();
        }
        
        mBookView.setFullscreenMode(isFullScreen);

        onFullScreenStateChanged(isFullScreen, y); 
    }
    
    public void setAction(PapyrusObjectView objectView, net.jalsavo.papyrus.sbml.Object object) {
    }
    
    /**
     * A null link is ignored; otherwise the URL is sent out in an ACTION_VIEW intent for whichever
     * app handles it.
     */
    public void linkClick(PapyrusSbmlView sbmlView, String linkUrl) {
        if (linkUrl != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(linkUrl));
            startActivity(i);
        }
    }
    
    protected void showObject() {
    }

    /**
     * Closes at most one opened control and reports whether it did; because the map is a HashMap,
     * which one is closed when several are open follows no set order.
     */
    public boolean hideObject() {    
        boolean result = false;
        
        Iterator it = mItemViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            View view = (View) pairs.getValue();
            if ( view instanceof PapyrusControlEventListener ) {
                PapyrusControlEventListener eventListener = (PapyrusControlEventListener) view;
                if ( eventListener.isOpened() ) {
                    eventListener.close();
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    //////////////////////////////////////////////////////////////////

    /* Objects */
    
    protected void put(String itemName, View item) {
        // A name already in use keeps its first view and the new one is not added, so remove the
        // old name before replacing it.
        if ( mItemViews.get(itemName) == null ) {
            mItemViews.put(itemName, item);
            mLayout.addView(item);
        }
    }

    protected void remove(String itemName) {
        View view = mItemViews.get(itemName);
        if ( view != null ) {
            mItemViews.remove(itemName);
            mLayout.removeView(view);
        }
    }

    protected View get(String itemName) {
        return mItemViews.get(itemName);
    }
    
    /**
     * Removes every child of the overlay and forgets all names, leaving the layout and the map in
     * step.
     */
    public void clear() {
        mLayout.removeAllViews();
        mItemViews.clear();
    }

    //////////////////////////////////////////////////////////////////
    
    /* PapyrusPageEventListener */
    
    public void onPageClicked(int hitZone, int location) {
        // A tap that closed a control does nothing else; otherwise hiding a visible toolbar enters
        // full screen and showing a hidden one leaves it. Without a toolbar the tap has no further
        // effect.
        boolean objectDismissed = hideObject();
        if ( objectDismissed ) return;
        if ( mBookViewToolbar != null && mBookViewToolbar.isVisible() ) {
            mBookViewToolbar.hide();
            setFullScreenView(true);
        }
        else if ( mBookViewToolbar != null ) {
            mBookViewToolbar.show();
            setFullScreenView(false);
        }
    }
    
    public void onPageChanged(int location) {
        
    }

    //////////////////////////////////////////////////////////////////
    
    /* BookViewToolbar.DataSource */

    public Selection[] getSelections() {
        return null;
    }
    
    public boolean isBookMenuShown() {
        return mBookViewToolbar == null ? false : mBookViewToolbar.isVisible();
    }
    
    /**
     * Hides the toolbar and enters full screen if it was shown, then closes one open control
     * either way.
     */
    public void onBookMenuHide() {
        if ( mBookViewToolbar != null && mBookViewToolbar.isVisible() ) {
            mBookViewToolbar.hide();
            setFullScreenView(true);
        }
        this.hideObject();
    }

    public void onBookmarkToggle() {
        
    }
    
    public int getCurrentPageInBookViewToolbar() {
        return mBookView.getCurPage();
    }
    
    public int getNumberOfPagesInBookViewToolbar() {
        return mBookView.getTotalPages();
    }

    public String[] getBalloonTextForPageAtIndex(int index) {
        PapyrusBook book = mBookView.getBook();
        String master = book.getMasterTitleForPageAt(index);
        String title = book.getTitleForPageAt(index);
        String percentage = "";
        // Page 0 gets no percentage; other pages are divided by the last index, e.g. index 5 of 11
        // pages gives 5/10 = 50 and the text "5/10 50%".
        if ( index != 0 ) {
            int count = book.getNumberOfPages();
            int percent = (int) (((float) index / (count - 1)) * 100);
            percentage = String.format("%d/%d %d%%", index, count - 1, percent);
        }
        return new String[] { master, title, percentage };
    }
    
    public void scrollThumbMovedToPage(int index) {
        // Jumps without animation, then returns to full screen.
        mBookView.moveToPage(index, false);
        setFullScreenView(true);
    }

}
