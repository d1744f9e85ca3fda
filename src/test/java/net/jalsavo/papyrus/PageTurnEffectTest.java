package net.jalsavo.papyrus;

import static net.jalsavo.papyrus.RightToLeftTest.assertPage;
import static net.jalsavo.papyrus.RightToLeftTest.idle;
import static net.jalsavo.papyrus.RightToLeftTest.left;
import static net.jalsavo.papyrus.RightToLeftTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PapyrusBookViewV2 in a PapyrusBookActivity, turning the pages of a left-to-right book with the
 * slide and the curl effector.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTurnEffectTest {

    @Test
    public void slideMovesThePagesUnderTheFinger() {
        PapyrusBookView view = start("guide", "slide").mBookView;
        int w = view.getWidth();
        float y = view.getHeight() / 2;

        Finger finger = Finger.down(view, w - 10, y).slideTo(w - 110, false);
        assertEquals(-100, left(view, 0));
        assertEquals(w - 100, left(view, 1));
        finger.slideTo(w * 0.2f, false).up();
        idle();
        assertPage(view, 1, w);
        assertEquals(-w, left(view, -1));
        assertEquals(w, left(view, 1));

        // The last page stays put under a drag forward.
        view.moveToPage(3, false);
        finger = Finger.down(view, w - 10, y).slideTo(w - 110, false);
        assertEquals(0, left(view, 0));
        assertEquals(-w, left(view, -1));
        finger.up();
        idle();
        assertPage(view, 3, 3 * w);
    }

    @Test
    public void curlTurnsThePageBehindItsGlSurface() {
        PapyrusBookViewV2 view = (PapyrusBookViewV2) start("guide", "curl").mBookView;
        int w = view.getWidth();
        float y = view.getHeight() / 2;

        // A drag stacks the pages under a GL surface, which draws the curl.
        Finger finger = Finger.down(view, w - 10, y).slideTo(w - 110, false);
        GLSurfaceView surface = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof GLSurfaceView) {
                surface = (GLSurfaceView) view.getChildAt(i);
            }
        }
        assertTrue(surface != null);
        assertEquals(0, left(view, -1));
        assertEquals(0, left(view, 1));

        // Once the page settles only the new page is shown, and the pages are back in their slots.
        finger.slideTo(w * 0.2f, false).up();
        idle();
        assertPage(view, 1, w);
        assertEquals(View.VISIBLE, view.pageViewBuffer.getView(0).getVisibility());
        assertEquals(View.INVISIBLE, view.pageViewBuffer.getView(1).getVisibility());
        assertEquals(-w, left(view, -1));
        assertEquals(w, left(view, 1));
    }
}
