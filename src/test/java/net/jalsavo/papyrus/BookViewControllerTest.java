/*
 * Builds a bare activity whose FrameLayout holds one view of each kind a PapyrusBookViewController
 * needs, plus a plain View as the brightness mask, and binds the controller to them by id. The
 * tests then hand the controller a compiled book at a start page and read the book view's page and
 * position through assertPage, along with the page figures the controller reports for its toolbar.
 * A right-to-left book places its pages at negative multiples of the view width, and a drag toward
 * the right turns it forward.
 */
package net.jalsavo.papyrus;

import static net.jalsavo.papyrus.RightToLeftTest.assertPage;
import static net.jalsavo.papyrus.RightToLeftTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * PapyrusBookViewController bound to a layout that holds a book view, an overlay, a title bar, a
 * toolbar, a search view, a settings view and a brightness mask.
 */
@RunWith(RobolectricTestRunner.class)
public class BookViewControllerTest {

    /**
     * Set by bind and read by the tests, which take the book view from index 0.
     */
    private View[] views;

    private PapyrusBookViewController bind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseKit.getInstance().initialize(activity);

        FrameLayout root = new FrameLayout(activity);
        views = new View[] {
                new PapyrusBookView(activity),
                new PapyrusBookOverlayView(activity, null),
                new PapyrusBookViewTitleBar(activity, null),
                new PapyrusBookViewToolbarV2(activity, null),
                new PapyrusSearchView(activity, null),
                new PapyrusSettingsView(activity, null),
                new View(activity),
        };
        for (int i = 0; i < views.length; i++) {
            // Array position i gets id 100 + i, and the ResManager below returns those same ids,
            // so reordering either breaks the binding.
            views[i].setId(100 + i);
            root.addView(views[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Attaching the root lets the views be laid out, so the book view has the width the tests
        // use.
        activity.setContentView(root);

        PapyrusBookViewController controller = new PapyrusBookViewController();
        controller.setUiResources(root, new PapyrusBookViewController.ResManager() {
            public int getResIdBookView() { return 100; }
            public int getResIdBookOverlayView() { return 101; }
            public int getResIdBookViewTitleBar() { return 102; }
            public int getResIdBookViewToolbar() { return 103; }
            public int getResIdSearchView() { return 104; }
            public int getResIdSettingsView() { return 105; }
            public int getResIdBrightnessMask() { return 106; }
        });
        return controller;
    }

    @Test
    public void controllerShowsTheBookAtAPageAndMovesIt() {
        PapyrusBookViewController controller = bind();
        PapyrusBook book = TestBookActivity.openBook("guide");
        // Opens the book at page 2; idling runs the work the controller posts before the page can
        // be checked.
        controller.setBook(book, 2);
        idle();

        PapyrusBookView view = (PapyrusBookView) views[0];
        int w = view.getWidth();
        assertSame(book, ((PapyrusPageView) view.pageViewBuffer.getView(0)).getBook());
        assertPage(view, 2, 2 * w);
        assertEquals(2, controller.getCurrentPageInBookViewToolbar());
        assertEquals(4, controller.getNumberOfPagesInBookViewToolbar());

        // Without animation the move is complete at once, with no idle; the animated move below
        // needs idle before it lands.
        controller.setCurrentPage(0, false);
        assertPage(view, 0, 0);
        controller.setCurrentPage(1, true);
        idle();
        assertPage(view, 1, w);
        assertEquals(1, controller.getCurrentPageInBookViewToolbar());
    }

    @Test
    public void controllerTurnsARightToLeftBookFromTheLeft() {
        PapyrusBookViewController controller = bind();
        controller.setBook(TestBookActivity.openBook("rtl"), 1);
        idle();

        PapyrusBookView view = (PapyrusBookView) views[0];
        int w = view.getWidth();
        // In the right-to-left book, page 1 sits at minus one width.
        assertPage(view, 1, -w);
        // A slow slide from 10% to 70% of the width, in 20 px steps every 100 ms, is read as a
        // drag, not a fling.
        Finger.down(view, w * 0.1f, view.getHeight() / 2).slideTo(w * 0.7f, false).up();
        idle();
        assertPage(view, 2, -2 * w);
    }
}
