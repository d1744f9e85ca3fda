package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * The queries of a compiled PapyrusBook on the test book "guide": four pages (Welcome and Turning
 * pages in Part One; Finding words and a figure in Part Two), TOC sections with images.
 */
@RunWith(RobolectricTestRunner.class)
public class BookQueriesTest {

    private PapyrusBook book;

    @Before
    public void open() {
        BaseKit.getInstance().initialize(RuntimeEnvironment.getApplication());
        book = TestBookActivity.openBook("guide");
    }

    @Test
    public void titlesAndPreviews() {
        assertEquals(4, book.getNumberOfPages());
        assertEquals("Welcome", book.getTitleForPageAt(0));
        assertEquals("Turning pages", book.getTitleForPageAt(1));
        assertEquals("Part One", book.getMasterTitleForPageAt(1));
        assertEquals("Part Two", book.getMasterTitleForPageAt(2));
        assertNull(book.getTitleForPageAt(4));

        // The first text box, cut to 60 characters; a page holding only an object gives its alt.
        assertEquals("Welcome to the reader guide. This first page is long enough ", book.getPreviewTextForPageAt(0));
        assertEquals("A picture of the shelf", book.getPreviewTextForPageAt(3));
    }

    @Test
    public void offsetsAndSearch() {
        for (int page = 0; page < 4; page++) {
            assertEquals(page, book.convertOffsetToPageIndex(book.convertPageIndexToOffset(page)));
        }
        assertEquals(book.convertPageIndexToOffset(1), book.searchText("Drag"));

        long first = book.searchText("page");
        long next = book.searchText("page", first + 1);
        assertEquals(0, book.convertOffsetToPageIndex(first));
        assertEquals(1, book.convertOffsetToPageIndex(next));
        assertEquals(-1, book.searchText("shelf"));
    }

    @Test
    public void tocImages() {
        assertEquals(3, book.getTocSectionCount());
        PapyrusImage image = book.loadTocImageAt(0);
        assertEquals(12, image.getBitmap().getWidth());
        assertEquals(8, image.getBitmap().getHeight());
        assertNull(book.loadTocImageAt(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orientationAndFontScale() {
        assertTrue(book.supportsOrientation(PapyrusBook.Orientation.LANDSCAPE));
        assertTrue(book.setOrientation(PapyrusBook.Orientation.LANDSCAPE));
        assertEquals(400, (int) book.getImpl().getPageAt(0).getLayout().width);

        PapyrusBook rtl = TestBookActivity.openBook("rtl");
        assertFalse(rtl.supportsOrientation(PapyrusBook.Orientation.LANDSCAPE));
        assertFalse(rtl.setOrientation(PapyrusBook.Orientation.LANDSCAPE));
        assertEquals(PapyrusBook.Orientation.PORTRAIT, rtl.getOrientation());

        // A larger font scale recompiles the book: the long first page runs over.
        book.setOrientation(PapyrusBook.Orientation.PORTRAIT);
        book.setFontScale(4);
        assertTrue(book.load());
        assertEquals(4, book.getFontFactory().getScale(), 0);
        assertTrue(book.getNumberOfPages() > 4);
    }

    @Test
    public void discardRemovesDataAndCaches() throws Exception {
        File data = new File(book.getDataPath());
        File cache = new File(book.getCachePath());

        book.discardCaches();
        assertFalse(cache.exists());
        assertTrue(data.exists());

        // A book that is not embedded keeps its files in its resource directory: discard deletes it all.
        File file = new File(book.getResourcePath(), "pages.sbml");
        assertTrue(file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());
        book.discard();
        assertFalse(file.exists());
        assertFalse(data.exists());
    }

    @Test
    public void overlayItemsOfTheBookActivity() {
        TestBookActivity activity = RightToLeftTest.start("guide", "plain");
        View item = new View(activity);
        item.setTag(new Rect(10, 20, 100, 50));
        activity.put("item", item);
        activity.put("item", new View(activity));

        // Put after the first layout, the item is placed at its Rect by the next layout pass.
        RightToLeftTest.idle();
        assertEquals(10, item.getLeft());
        assertEquals(70, item.getBottom());

        // The first view put under a name stays, in the overlay over the book view.
        assertSame(item, activity.get("item"));
        assertSame(activity.getView(), item.getParent());
        assertEquals(1, activity.mLayout.getChildCount());
        assertSame(activity.mBookView, activity.getView().getParent());

        activity.remove("item");
        assertNull(activity.get("item"));
        assertNull(item.getParent());

        activity.put("a", new View(activity));
        activity.put("b", new View(activity));
        activity.clear();
        assertNull(activity.get("a"));
        assertEquals(0, activity.mLayout.getChildCount());
    }
}
