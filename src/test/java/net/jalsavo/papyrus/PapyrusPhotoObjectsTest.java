package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.papyrus.sbml.Rect;

/** photo, photoplus, photoroll, multiphoto, photopage, photoscroll and comic in pages of the book view. */
@RunWith(RobolectricTestRunner.class)
public class PapyrusPhotoObjectsTest {
	private ObjectPages pages;

	@Before
	public void setUp() {
		pages = new ObjectPages();
	}

	/** Lets a pager's animation run to its end, as the frames that draw it would. */
	private static void settle(View pager) {
		SystemClock.sleep(3000);
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static int color(ImageView view) {
		return ((BitmapDrawable)view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void photoAndPhotoPlusShowTheirImageAndLeaveDragsToPageTurning() {
		PapyrusPhotoView photo = (PapyrusPhotoView)pages.open(0, "photo");
		PapyrusPhotoView plus = (PapyrusPhotoView)pages.open(0, "photoplus");
		assertTrue(plus instanceof PapyrusPhotoPlusView);
		assertEquals(Color.rgb(220, 30, 30), color(photo.mImageView));
		assertEquals(Color.rgb(30, 180, 30), color(plus.mImageView));
		// The outer caption takes the strip below the photo; the inner-caption photo has none.
		assertTrue(photo.getCaptionHeight() > 0);
		assertEquals(0, plus.getCaptionHeight(), 0);
		// The photo keeps its width; below it lies the caption at the sizes that it is drawn in.
		Rect rect = ObjectPages.rect(photo);
		assertEquals(200, rect.width, 0);
		assertEquals(100 + 8 + photo.getCaptionHeight(), rect.height, 0);
		// content-ratio scales the image: 0.75 of 200x100.
		assertEquals(150, ObjectPages.rect(plus).width, 0);
		assertEquals(75, ObjectPages.rect(plus).height, 0);
		// The number may start with a sign and ends at the first other character: "0.5 " and
		// "+0.5" are 0.5.
		assertEquals(100, ObjectPages.rect(pages.open(0, "spaced")).width, 0);
		assertEquals(100, ObjectPages.rect(pages.open(0, "signed")).width, 0);

		pages.drag(rect.x + 150, rect.y + 50, rect.x + 50, rect.y + 50);
		assertTrue(pages.pageLeft() < 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void photoRollTapOpensThePagerAtThatPhotoAndATapOnThePagerClosesIt() throws Exception {
		PapyrusPhotoRollView roll = (PapyrusPhotoRollView)pages.open(1, "roll");
		Rect rect = ObjectPages.rect(roll);
		// Cells are 0.375 of the page's 320 wide plus 5 on each side: the second one starts at 130.
		ViewGroup cells = (ViewGroup)((ViewGroup)roll.getChildAt(0)).getChildAt(0);
		assertEquals(130, cells.getChildAt(1).getLeft());
		pages.tap(rect.x + 130 + 60, rect.y + 40);
		ViewPager pager = (ViewPager)roll.getChildAt(1);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(1, pager.getCurrentItem());
		settle(pager);
		assertEquals(pager.getWidth(), pager.getScrollX());
		assertEquals(0, roll.getLeft());
		assertEquals(pages.bookView.getResources().getDisplayMetrics().widthPixels, roll.getWidth());
		// A swipe to the last photo drops the first photo's page; the pager keeps only its neighbours.
		pages.drag(250, 100, 50, 100);
		pages.up(50, 100);
		settle(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, pager.getChildCount());

		pages.tap(100, 100);
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals((int)rect.x, roll.getLeft());
		assertEquals((int)rect.width, roll.getWidth());

		// Photos whose cached bitmaps memory pressure has cleared are loaded again when the pager opens.
		Field cache = PapyrusPhotoRollView.class.getDeclaredField("mMaxSizeBitmap");
		cache.setAccessible(true);
		for (SoftReference<?> ref : ((Map<?, SoftReference<?>>)cache.get(roll)).values()) {
			ref.clear();
		}
		pages.tap(rect.x + 130 + 60, rect.y + 40);
		assertEquals(Color.rgb(30, 180, 30), color((ImageView)pager.findViewWithTag(1)));
		pages.tap(100, 100);

		// A photo already at the thumbnail size is shown as it is, not recycled.
		ViewGroup cell = (ViewGroup)((ViewGroup)((ViewGroup)pages.bookView.getObjectViewByID("roll2").getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertFalse(((BitmapDrawable)((ImageView)cell.getChildAt(0)).getDrawable()).getBitmap().isRecycled());

		// Leaving the page releases the roll: its thumbnails let go of their bitmaps.
		ImageView thumbnail = (ImageView)((ViewGroup)cells.getChildAt(0)).getChildAt(0);
		assertTrue(((BitmapDrawable)thumbnail.getDrawable()).getBitmap() != null);
		pages.open(5, "comic");
		assertNull(((BitmapDrawable)thumbnail.getDrawable()).getBitmap());
	}

	@Test
	public void multiPhotoSwipesBetweenPhotosAndPastTheLastOneTurnsThePage() {
		PapyrusMultiPhotoView multi = (PapyrusMultiPhotoView)pages.open(2, "multi");
		Rect rect = ObjectPages.rect(multi);
		ViewPager pager = (ViewPager)multi.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertEquals("9.0", ((PapyrusPhotoView)pager.getChildAt(i)).getObject().getProps().get("subcaption-size"));
		}

		pages.drag(rect.x + 180, rect.y + 40, rect.x + 20, rect.y + 40);
		pages.up(rect.x + 20, rect.y + 40);
		assertEquals(1, pager.getCurrentItem());
		settle(pager);
		assertEquals((int)rect.width, pager.getScrollX());
		assertEquals(0, pages.pageLeft());

		pages.drag(rect.x + 180, rect.y + 40, rect.x + 20, rect.y + 40);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(pages.pageLeft() < 0);
	}

	@Test
	public void photoPageButtonsStepThroughTheImagesAndStopAtTheEnds() {
		PapyrusPhotoPageView photoPage = (PapyrusPhotoPageView)pages.open(3, "photopage");
		Rect rect = ObjectPages.rect(photoPage);
		ViewPager pager = (ViewPager)photoPage.getChildAt(0);
		View prev = photoPage.getChildAt(2), next = photoPage.getChildAt(3);
		float nextX = rect.x + next.getLeft() + next.getWidth() / 2, prevX = rect.x + prev.getLeft() + prev.getWidth() / 2;
		float y = rect.y + next.getTop() + next.getHeight() / 2;

		pages.tap(nextX, y);
		assertEquals(1, pager.getCurrentItem());
		settle(pager);
		assertEquals((int)rect.width, pager.getScrollX());
		pages.tap(nextX, y);
		pages.tap(nextX, y);
		assertEquals(2, pager.getCurrentItem());
		pages.tap(prevX, y);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, pages.pageLeft());
	}

	@Test
	public void photoScrollPansTheWideImageAndHandsTheDragBackAtItsEnd() {
		PapyrusPhotoScrollView scroll = (PapyrusPhotoScrollView)pages.open(4, "scroll");
		Rect rect = ObjectPages.rect(scroll);
		HorizontalScrollView scroller = (HorizontalScrollView)scroll.getChildAt(0);

		pages.drag(rect.x + 250, rect.y + 50, rect.x + 50, rect.y + 50);
		pages.up(rect.x + 50, rect.y + 50);
		assertTrue(scroller.getScrollX() > 100);
		assertEquals(0, pages.pageLeft());

		// The 100 high object shows the 600 by 100 image whole: 300 pixels to pan.
		pages.drag(rect.x + 290, rect.y + 50, rect.x + 10, rect.y + 50);
		pages.up(rect.x + 10, rect.y + 50);
		assertEquals(300, scroller.getScrollX());
		pages.drag(rect.x + 250, rect.y + 50, rect.x + 150, rect.y + 50);
		assertEquals(300, scroller.getScrollX());
		assertTrue(pages.pageLeft() < 0);

		// With its caption below, the photo keeps the height it is scaled to: 600 by 100 at 300 wide.
		View captioned = ((ViewGroup)pages.bookView.getObjectViewByID("scroll2")).getChildAt(0);
		assertEquals(50, captioned.getHeight());
	}

	@Test
	public void comicZoomsOnADoubleTapPansWhileZoomedAndHandsTheDragBackAtItsEdge() {
		PapyrusComicView comic = (PapyrusComicView)pages.open(5, "comic");
		Rect rect = ObjectPages.rect(comic);
		ImageView image = (ImageView)comic.getChildAt(0);
		PapyrusGlobalProperty global = PapyrusGlobalProperty.getInstance();

		pages.doubleTap(rect.x + 150, rect.y + 200);
		assertEquals(2.0f, image.getScaleX(), 0);
		assertEquals(2.0f, global.getFloat(PapyrusGlobalProperty.SCALE_PROPERTY, 0), 0);
		// Zoomed about the tap: the centre stays put.
		assertEquals(-150, image.getTranslationX(), 0.01);

		pages.drag(rect.x + 200, rect.y + 200, rect.x + 150, rect.y + 200);
		pages.up(rect.x + 150, rect.y + 200);
		assertEquals(-200, image.getTranslationX(), 1);
		assertEquals(0, pages.pageLeft());

		// Past its right edge the drag turns the page; dragged back past where it began, the book
		// view hands it to the comic again.
		pages.drag(rect.x + 255, rect.y + 200, rect.x + 55, rect.y + 200);
		assertEquals(-300, image.getTranslationX(), 0);
		assertTrue(pages.pageLeft() < 0);
		for (int x = 60; x <= 300; x += 10) {
			pages.move(rect.x + x, rect.y + 200);
		}
		assertEquals(0, pages.pageLeft());
		assertTrue(image.getTranslationX() > -300);
		pages.up(rect.x + 300, rect.y + 200);

		pages.doubleTap(rect.x + 150, rect.y + 200);
		assertEquals(1.0f, image.getScaleX(), 0);
		assertEquals(1.0f, global.getFloat(PapyrusGlobalProperty.SCALE_PROPERTY, 0), 0);
	}
}
