/*
 * Opens page 6 of the book view through ObjectPages and checks a button, checkboxes, a label and
 * an object of unknown type there: what each draws, how touches sent through pages change it, and
 * that these taps leave the page in place. A fresh ObjectPages is made before each test; cx and cy
 * give the centre of an object's rect in the coordinates touches use, while shown and inkColumns
 * draw a view into a bitmap to read what it shows. NATIVE graphics mode on the class lets these
 * bitmaps hold real pixels.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.jalsavo.papyrus.sbml.Rect;

/** button, checkbox, label and an unknown type in a page of the book view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PapyrusControlObjectsTest {
	private ObjectPages pages;

	@Before
	public void setUp() {
		pages = new ObjectPages();
	}

	/**
	 * The centre's x, in the same coordinates as the touches that pages sends.
	 */
	private static float cx(PapyrusObjectView view) {
		Rect rect = ObjectPages.rect(view);
		return rect.x + rect.width / 2;
	}

	private static float cy(PapyrusObjectView view) {
		Rect rect = ObjectPages.rect(view);
		return rect.y + rect.height / 2;
	}

	/** The drawable the button's background shows as it draws now. */
	private static android.graphics.drawable.Drawable shown(PapyrusButton button) {
		// The button is drawn into a bitmap of its own size before the background's current
		// drawable is read.
		button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
		return button.mBackgroundDrawable.getCurrent();
	}

	@Test
	public void buttonShowsItsHighlightWhilePressedAndATapCallsSetAction() {
		PapyrusButton go = (PapyrusButton)pages.open(6, "go");
		PapyrusButton lit = (PapyrusButton)pages.open(6, "lit");
		// Pixel (1,1) of the shown bitmap tells which image is displayed.
		assertEquals(Color.rgb(20, 200, 220), ((BitmapDrawable)shown(go)).getBitmap().getPixel(1, 1));
		// With only a highlight image the button is transparent until pressed.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable)shown(lit)).getColor());

		// Pressing lit swaps in its highlight image, and releasing over it counts as a tap.
		pages.down(cx(lit), cy(lit));
		assertEquals(Color.rgb(250, 140, 20), ((BitmapDrawable)shown(lit)).getBitmap().getPixel(1, 1));
		pages.up(cx(lit), cy(lit));
		pages.tap(cx(go), cy(go));
		// Each tap records an action event named by the button's id, in order; pageLeft 0 shows
		// the page did not move.
		assertEquals("[action:lit, action:go]", pages.events.toString());
		assertEquals(0, pages.pageLeft());
	}

	@Test
	public void textAlignedLeftOrRightKeepsToThatEdge() {
		int[] left = inkColumns(pages.open(6, "left"));
		int[] right = inkColumns(pages.open(6, "right"));
		// Left-aligned ink starts within 5 pixels of the left edge and ends before column 50;
		// right-aligned ink ends past column 95 and starts past 50.
		assertTrue(left[0] < 5 && left[1] < 50);
		assertTrue(right[1] > 95 && right[0] > 50);
	}

	/** First and last column that the view's drawing covers. */
	private static int[] inkColumns(PapyrusObjectView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The range starts empty, first at the width and last at -1, so the first inked pixel sets
		// both ends.
		int[] columns = { bitmap.getWidth(), -1 };
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// A pixel counts as ink when it is more than half opaque.
				if (Color.alpha(bitmap.getPixel(x, y)) > 128) {
					columns[0] = Math.min(columns[0], x);
					columns[1] = Math.max(columns[1], x);
				}
			}
		}
		return columns;
	}

	@Test
	public void checkBoxesOfAGroupCheckOneAtATimeAndKeepItAcrossReloads() {
		PapyrusCheckBox c1 = (PapyrusCheckBox)pages.open(6, "c1");
		PapyrusCheckBox c2 = (PapyrusCheckBox)pages.open(6, "c2");
		assertFalse(c1.isSelected() || c2.isSelected());

		// Taps 5 pixels off the centre still land on the box.
		pages.tap(cx(c1) - 5, cy(c1));
		assertTrue(c1.isSelected());
		assertFalse(c2.isSelected());
		pages.tap(cx(c2) + 5, cy(c2));
		assertFalse(c1.isSelected());
		assertTrue(c2.isSelected());
		// The selected id is stored in the checkboxinfo_pref preferences under checkbox_g.
		assertEquals("c2", pages.bookView.getContext().getSharedPreferences("checkboxinfo_pref", Context.MODE_PRIVATE).getString("checkbox_g", null));

		// After reloadPage the views fetched again by id keep c2 selected and c1 clear.
		pages.bookView.reloadPage();
		assertTrue(((PapyrusCheckBox)pages.bookView.getObjectViewByID("c2")).isSelected());
		assertFalse(((PapyrusCheckBox)pages.bookView.getObjectViewByID("c1")).isSelected());
		assertEquals(0, pages.pageLeft());
	}

	@Test
	public void labelDrawsItsTextAndAPlainObjectIsBlueAndBothLeaveTapsToThePage() {
		final ArrayList<String> clicks = new ArrayList<String>();
		// Only onPageClicked records anything; the other callbacks do nothing.
		pages.bookView.setPapyrusPageEventListener(new PapyrusPageEventListener() {
			@Override public void onPageClicked(int x, int y) { clicks.add(x + "," + y); }
			@Override public void onPageChanged(int index) { }
			@Override public void onBookmarkToggle() { }
			@Override public void onBookMenuHide() { }
			@Override public boolean isBookMenuShown() { return false; }
		});
		PapyrusLabel label = (PapyrusLabel)pages.open(6, "label");
		PapyrusObjectView gadget = pages.open(6, "gadget");

		Bitmap bitmap = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
		label.draw(new Canvas(bitmap));
		int red = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Only exactly red pixels count, so more than 10 of them shows the label drew its
				// red content.
				if (bitmap.getPixel(x, y) == Color.RED) red++;
			}
		}
		assertTrue(red > 10);
		// An unknown type gets the base PapyrusObjectView class with a blue background.
		assertEquals(PapyrusObjectView.class, gadget.getClass());
		assertEquals(Color.BLUE, ((ColorDrawable)gadget.getBackground()).getColor());

		pages.tap(cx(label), cy(label));
		// The main looper runs a second of posted work after each tap, before the next tap and
		// before the clicks are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pages.tap(cx(gadget), cy(gadget));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both taps reach the page listener with the tap point truncated to int, the label's
		// first.
		assertEquals("[" + (int)cx(label) + "," + (int)cy(label) + ", " + (int)cx(gadget) + "," + (int)cy(gadget) + "]", clicks.toString());
	}
}
