package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import net.jalsavo.papyrus.basekit.BKYouTubeView;
import net.jalsavo.papyrus.sbml.Rect;

/** sbml (an embedded markup page) and youtube in pages of the book view. */
@RunWith(RobolectricTestRunner.class)
public class PapyrusEmbeddedObjectsTest {
	private ObjectPages pages;

	@Before
	public void setUp() {
		pages = new ObjectPages();
	}

	@Test
	public void sbmlObjectScrollsItsPageByDragsPassesTapsToItsObjectsAndSidewaysDragsToPageTurning() {
		PapyrusSbmlScrollView embed = (PapyrusSbmlScrollView)pages.open(7, "embed");
		Rect rect = ObjectPages.rect(embed);
		PapyrusSbmlView inner = (PapyrusSbmlView)embed.getChildAt(0);
		PapyrusButton button = (PapyrusButton)inner.getObjectChildAt(1);
		int maxScroll = inner.getHeight() - (int)rect.height;
		assertTrue(maxScroll > 200);

		// Dragged up by 150, twice: the second drag stops at the end of the page.
		pages.drag(rect.x + 150, rect.y + 180, rect.x + 150, rect.y + 30);
		pages.up(rect.x + 150, rect.y + 30);
		assertEquals(150, embed.getScrollY());
		pages.drag(rect.x + 150, rect.y + 180, rect.x + 150, rect.y + 30);
		pages.up(rect.x + 150, rect.y + 30);
		assertEquals(maxScroll, embed.getScrollY());
		assertEquals(0, pages.pageLeft());

		Rect at = ObjectPages.rect(button);
		pages.tap(rect.x + at.x + at.width / 2, rect.y + at.y - maxScroll + at.height / 2);
		assertEquals("[action:inner]", pages.events.toString());

		pages.drag(rect.x + 250, rect.y + 100, rect.x + 50, rect.y + 100);
		assertEquals(maxScroll, embed.getScrollY());
		assertTrue(pages.pageLeft() < 0);
	}

	@Test
	public void youTubeObjectLoadsItsVideoHoldsDragsOnItAndIsRecreatedOnResume() {
		PapyrusYouTubeView video = (PapyrusYouTubeView)pages.open(8, "video");
		Rect rect = ObjectPages.rect(video);
		BKYouTubeView web = (BKYouTubeView)video.getChildAt(1);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://www.youtube.com/embed/v1d30", shadow.getLastLoadedUrl());
		// Attached, the web view told its delegate, which pinned the object's alpha.
		assertTrue(video.getAnimation() != null);

		// The last page: a drag to the right goes back, unless the video holds it.
		pages.drag(rect.x + 50, rect.y + 50, rect.x + 250, rect.y + 50);
		pages.up(rect.x + 250, rect.y + 50);
		assertEquals(0, pages.pageLeft());
		// The caption strip below the video takes no touches: a drag there turns the page.
		pages.drag(rect.x + 50, rect.y + rect.height - 5, rect.x + 150, rect.y + rect.height - 5);
		assertTrue(pages.pageLeft() > 0);
		pages.up(rect.x + 150, rect.y + rect.height - 5);

		pages.bookView.pause();
		assertTrue(shadow.wasOnPauseCalled());
		pages.bookView.resume();
		assertTrue(shadow.wasDestroyCalled());
		BKYouTubeView again = (BKYouTubeView)video.getChildAt(1);
		assertNotSame(web, again);
		assertEquals("https://www.youtube.com/embed/v1d30", shadowOf(again).getLastLoadedUrl());
	}
}
