/*
 * Drives the sample app's launcher activity through Reader taps and checks how book objects
 * behave. Buttons turn to pages, open their link as an ACTION_VIEW intent, or go home. The
 * contents object holds an expandable list of SharedInfo's TOC groups: tapping a group row expands
 * or collapses it, and tapping a section row moves the book to that section's page. Row taps are
 * placed by converting list coordinates into book-view coordinates through the contents object's
 * Rect.
 */
package net.jalsavo.man.sample.galaxys4;

import java.util.ArrayList;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.man.sample.galaxys4.widget.ContentItem;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.sbml.Rect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book's objects as the launcher activity runs them: buttons and the contents object. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

	@Test
	public void buttonsGoToPagesAndOpenTheirLink() {
		Reader r = Reader.start();
		r.tapObject("cover_contents");
		assertEquals(2, r.page());
		// Each left-edge tap turns back one page, so two taps from page 2 reach page 0.
		r.tapLeftEdge();
		r.tapLeftEdge();
		assertEquals(0, r.page());
		r.tapObject("cover_reading");
		assertEquals(3, r.page());

		r.tapLeftEdge();
		r.tapLeftEdge();
		assertEquals(1, r.page());
		r.tapObject("intro_link");
		// The shadow hands back the next queued started intent, so the later null check proves the
		// second tap queued none.
		Intent link = shadowOf(r.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://www.example.com/"), link.getData());
		// Without a link the button starts nothing.
		r.bookView.getObjectViewByID("intro_link").getObject().getProps().put("link", "");
		r.tapObject("intro_link");
		assertNull(shadowOf(r.activity).getNextStartedActivity());
		r.tapObject("intro_home");
		assertEquals(0, r.page());
	}

	@Test
	public void contentsTabOneListsTheTocAndGoesToTheSectionTapped() {
		Reader r = Reader.start();
		r.tapObject("cover_contents");
		ViewGroup contents = r.bookView.getObjectViewByID("contents_view");
		ExpandableListView list = child(contents, ExpandableListView.class);
		ArrayList<ContentItem> groups = SharedInfo.getContentGroupItems();
		assertEquals(2, groups.size());
		// With every group collapsed, the list shows one row per group.
		assertEquals(groups.size(), list.getChildCount());
		assertEquals("Chapter 1", text(list.getChildAt(0), R.id.chapterText));
		assertEquals("Getting Started", text(list.getChildAt(0), R.id.titleText));

		tapRow(r, contents, list, 0);
		assertTrue(list.isGroupExpanded(0));
		// Expanding group 0 inserts its three section rows after it, giving 2 + 3 rows.
		assertEquals(2 + 3, list.getChildCount());
		assertEquals("Unboxing", text(list.getChildAt(1), R.id.titleText));
		tapRow(r, contents, list, 0);
		assertEquals(2, list.getChildCount());

		tapRow(r, contents, list, 1);
		// Group 1 sits at row 1 and its sections at rows 2 to 4, so row 4 is its third section,
		// index 2 below.
		assertEquals("Sharing", text(list.getChildAt(4), R.id.titleText));
		tapRow(r, contents, list, 4);
		ContentItem sharing = SharedInfo.getContentChildItems().get(1).get(2);
		// The expected page is derived from the section's offset, so the check holds wherever the
		// compiled book puts it.
		assertEquals(SharedInfo.getBook().convertOffsetToPageIndex(sharing.offset), r.page());
		assertTrue(r.page() > 3);
	}

	/**
	 * Searches direct children only and returns the first instance of the type, or null when there
	 * is none.
	 */
	static <T extends View> T child(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) {
				return type.cast(parent.getChildAt(i));
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the middle of a row of a list inside the contents object. */
	private static void tapRow(Reader r, ViewGroup contents, ListView list, int index) {
		Rect rect = ((PapyrusObjectView) contents).getObject().getRect();
		View row = list.getChildAt(index);
		// Example: object at x 20, list left at 10, row spanning 0 to 300 gives a tap at x 20 + 10
		// + 150 = 180; y is built the same way.
		r.tap(rect.x + list.getLeft() + (row.getLeft() + row.getRight()) / 2, rect.y + list.getTop() + (row.getTop() + row.getBottom()) / 2);
	}
}
