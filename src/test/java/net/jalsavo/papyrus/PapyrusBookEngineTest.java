/*
 * Builds a small book from markup written into a temporary folder and checks what the engine
 * derives from it: PapyrusBook's page split, text volume, section offsets, search and titles,
 * BookRenderer's line layout, how object rects reach a PapyrusObjectViewFactory, PapyrusCompiler's
 * page height, the file loader and the BON parser. setUp writes book.bon and three sbml files
 * before each test, and the tests that load a PapyrusBook rely on them, while compilerForTmp reads
 * extra files that single tests write into the same folder. The Recorder base delegate draws
 * nothing, so each test overrides only drawText to capture or forward the text.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookRenderer;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;

/** The book engine (PapyrusBook, PapyrusCompiler, the sbml stand-in) on markup made here. */
@RunWith(RobolectricTestRunner.class)
public class PapyrusBookEngineTest {
	/**
	 * P1 is longer than a line of the 240 wide content area, so drawing page 1 must wrap it over
	 * several lines; its length also sets where the next section starts.
	 */
	private static final String P1 = "Alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigma tau"
			+ " upsilon phi chi psi omega, then the same again so that the paragraph is longer than any line of the page: alpha beta"
			+ " gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigma tau upsilon phi chi psi omega.";
	/**
	 * P2 holds the only "needle" in the book, so a search that starts just past it finds nothing.
	 */
	private static final String P2 = "Delta epsilon needle zeta.";
	private static final String P3 = "Omega final words.";

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Before
	public void setUp() throws IOException {
		// The book and compiler are used after BaseKit is initialised with the application; doing
		// it here gives each test that state.
		BaseKit.getInstance().initialize(RuntimeEnvironment.getApplication());
		// Portrait pages are 300 by 600 with 20 above and below and 0.1pw (30) at each side, which
		// leaves content 240 wide and 560 high; the three files are compiled in the listed order.
		write("book.bon", "{\n title: \"Engine Book\",\n portrait: yes,\n layouts: {\n"
				+ "  portrait: { page-width: 300, page-height: 600, margin-top: 20, margin-bottom: 20, margin-left: 0.1pw, margin-right: 0.1pw, },\n"
				+ "  landscape: { margin-top: 10, margin-bottom: 10, },\n },\n files: [ one.sbml, two.sbml, three.sbml, ],\n}\n");
		// The cover page holds just a centred button; its alt text becomes the page's preview text
		// and it counts as one unit of the book's volume.
		write("one.sbml", "<sbml><p text-align=\"center\"><button id=\"go\" type=\"reading\" width=\"0.5cw\" height=\"2em\" alt=\"Go\"/></p></sbml>");
		// The outer section ch1 has a toc label that differs from its title; the pagebreak puts
		// s12 on its own page, and P2 is padded with a line break and spaces that the offsets show
		// are not counted.
		write("two.sbml", "<sbml><section id=\"ch1\" toc=\"Part One_Basics\" title=\"Basics\"><h1>Basics</h1>\n"
				+ "<section id=\"s11\" toc=\"First steps\" title=\"First steps\"><p>" + P1 + "</p></section>\n<pagebreak/>\n"
				+ "<section id=\"s12\" toc=\"Next steps\" title=\"Next steps\"><p>\n  " + P2 + "\n</p></section></section></sbml>");
		// The double space around the bold word is collapsed, since the preview of page 3 equals
		// P3; each panel is 0.6ch, 336 of the 560 high content, so both cannot share a page and
		// the second starts a new one.
		write("three.sbml", "<sbml><p>Omega <b>final</b>  words.</p>"
				+ "<p><panel width=\"10\" height=\"0.6ch\"/></p><p><panel width=\"10\" height=\"0.6ch\"/></p></sbml>");
	}

	@Test
	public void bookCompiledFromMarkupHasThePagesSectionsOffsetsAndTextItImplies() {
		PapyrusBook book = new PapyrusBook(mTmp.getRoot().getPath(), "engine");
		assertTrue(book.load());
		assertTrue(book.isLoaded());
		// cover; chapter start; after the page break; three.sbml's text and first panel; the panel that no longer fits
		assertEquals(5, book.getNumberOfPages());

		// The cover's button counts one; then "Basics", P1, P2, P3 and the two panels.
		long s11 = 1 + "Basics".length(), s12 = s11 + P1.length(), omega = s12 + P2.length();
		// Each panel counts one unit like the button, so the volume is the offset of P3 plus its
		// length plus 2.
		assertEquals(omega + P3.length() + 2, book.getVolume());
		String[] tocs = { "Part One_Basics", "First steps", "Next steps" };
		// s11 = 1 + 6 = 7: the cover's one unit plus "Basics"; ch1 starts at 1, right after the
		// cover.
		long[] offsets = { 1, s11, s12 };
		// ch1 and s11 both start on page 1; s12 lands on page 2 because of the pagebreak.
		int[] pages = { 1, 1, 2 };
		assertEquals(3, book.getTocSectionCount());
		for (int i = 0; i < 3; i++) {
			Section section = book.getTocSectionAt(i);
			assertEquals(tocs[i], section.getProperty("toc"));
			assertEquals(offsets[i], section.getOffset());
			assertEquals(pages[i], book.convertOffsetToPageIndex(section.getOffset()));
		}
		// The third toc entry is the same section object that the document finds by the id s12.
		assertTrue(book.getTocSectionAt(2).equals(book.getImpl().getDocument().findSectionById("s12")));
		// Page 3 begins exactly where P3 begins, and an offset 3 characters into P3 still maps to
		// page 3.
		assertEquals(omega, book.convertPageIndexToOffset(3));
		assertEquals(3, book.convertOffsetToPageIndex(omega + 3));

		long needle = s12 + P2.indexOf("needle");
		// searchText returns the absolute offset of the match, s12 plus the index of needle inside
		// P2; started one past that offset it returns -1.
		assertEquals(needle, book.searchText("needle"));
		assertEquals(-1, book.searchText("needle", needle + 1));
		// A page's title comes from the innermost section on it, its master title from the
		// outermost one.
		assertEquals("Next steps", book.getTitleForPageAt(2));
		assertEquals("Basics", book.getMasterTitleForPageAt(2));
		assertEquals(P3, book.getPreviewTextForPageAt(3));
		// The cover has no text, and its preview equals the button's alt attribute.
		assertEquals("Go", book.getPreviewTextForPageAt(0));

		// Page 1 drawn: the heading in its font, then P1 wrapped into lines inside the margins.
		final Page.Layout layout = book.getImpl().getPageAt(1).getLayout();
		final ArrayList<String> lines = new ArrayList<String>();
		final ArrayList<Font> fonts = new ArrayList<Font>();
		new BookRenderer(new Recorder() {
			@Override
			public void drawText(PageRenderer renderer, float x, float y, float width, float height, String text, float offsetX, float offsetY, Font font, int color, String style) {
				// Every drawn line must lie inside the page's left and right margins, with 0.01
				// allowed for rounding; the line's text is the failure message.
				assertTrue(text, x >= layout.marginLeft - 0.01f && x + width <= layout.width - layout.marginRight + 0.01f);
				lines.add(text);
				fonts.add(font);
			}
		}).drawPage(book.getImpl(), 1);
		assertEquals("Basics", lines.get(0));
		// The heading is the first line drawn, in a font of size 2.
		assertEquals(2f, ((PapyrusFont) fonts.get(0)).size(), 0.001f);
		assertTrue(lines.size() > 2);
		StringBuilder joined = new StringBuilder();
		// Joining the remaining lines with single spaces gives P1 back, so lines break only at
		// spaces and the breaking space is not drawn.
		for (String line : lines.subList(1, lines.size())) joined.append(joined.length() > 0 ? " " : "").append(line);
		assertEquals(P1, joined.toString());

		// getImpl with LANDSCAPE gives a separately compiled book whose layout only sets margins,
		// and its pages come out wider than high.
		Page.Layout landscape = book.getImpl(PapyrusBook.Orientation.LANDSCAPE).getPageAt(0).getLayout();
		assertTrue(landscape.width > landscape.height);
	}

	@Test
	public void objectRectAndPropsArriveInTheObjectViewFactory() {
		final ArrayList<net.jalsavo.papyrus.sbml.Object> objects = new ArrayList<net.jalsavo.papyrus.sbml.Object>();
		final ArrayList<Float> resolved = new ArrayList<Float>();
		// The factory records each object and what its helper resolves for width and height, then
		// returns a plain PapyrusObjectView.
		final PapyrusObjectViewFactory factory = new PapyrusObjectViewFactory() {
			@Override
			public PapyrusObjectView createObjectView(net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper helper) {
				objects.add(object);
				resolved.add(helper.resolvePropertyLength("width"));
				resolved.add(helper.resolvePropertyLength("height"));
				return new PapyrusObjectView(RuntimeEnvironment.getApplication(), object, helper);
			}
		};
		// Overriding getObjectViewFactory is how the book hands its objects to this factory.
		PapyrusBook book = new PapyrusBook(mTmp.getRoot().getPath(), "engine") {
			@Override
			public PapyrusObjectViewFactory getObjectViewFactory() {
				return factory;
			}
		};
		assertTrue(book.load());
		PapyrusPageView view = new PapyrusPageView(RuntimeEnvironment.getApplication());
		view.setBook(book);
		// setIndex(0) lays out the cover, whose single button is the one object the factory sees.
		view.setIndex(0);

		assertEquals(1, objects.size());
		net.jalsavo.papyrus.sbml.Object object = objects.get(0);
		assertEquals("button", object.getType());
		assertEquals("reading", object.getProps().get("type"));
		assertEquals("go", object.getProps().get("id"));
		// 0.5cw of the 240 wide content, centred; the view-time helper resolves the same lengths.
		Rect rect = object.getRect();
		// x = margin-left 30 + (240 - 120) / 2 = 90; y is the top margin, 20.
		assertEquals(90, rect.x, 0.01);
		assertEquals(20, rect.y, 0.01);
		assertEquals(120, rect.width, 0.01);
		// The helper's view-time lengths equal the compiled rect, so both resolve cw against the
		// same content width.
		assertEquals(resolved.get(0), rect.width, 0.01);
		assertEquals(resolved.get(1), rect.height, 0.01);
	}

	@Test
	public void compilePageWithoutHeightGrowsToItsContent() throws IOException {
		// Two boxes, 50 and 70 high, each in its own paragraph; the second is right-aligned and
		// 0.5cw wide.
		write("grow.sbml", "<sbml><p><box width=\"100\" height=\"50\"/></p><p text-align=\"right\"><box width=\"0.5cw\" height=\"70\"/></p></sbml>");
		PapyrusCompiler compiler = compilerForTmp();
		PageCompileParams params = new PageCompileParams();
		params.layout.width = 300;
		// No height is set, so compilePage sizes the page from its content.
		params.layout.marginTop = params.layout.marginBottom = params.layout.marginLeft = params.layout.marginRight = 10;
		params.files.add("grow.sbml");
		Page page = compiler.compilePage(params);

		// Height = top margin 10 + 50 + 70 + bottom margin 10 = 140.
		assertEquals(10 + 50 + 70 + 10, page.getLayout().height, 0.01);
		net.jalsavo.papyrus.sbml.Object[] objects = page.getObjects();
		assertEquals(2, objects.length);
		// The second box starts right under the first: 10 + 50 = 60.
		assertEquals(60, objects[1].getRect().y, 0.01);
		// Content is 300 - 20 = 280 wide, so 0.5cw is 140 and right alignment puts it at 300 - 10
		// - 140 = 150.
		assertEquals(300 - 10 - 140, objects[1].getRect().x, 0.01);
	}

	@Test
	public void fileLoaderReadsTheWorkingDirectoryAndEncryptedTextWithoutData() throws IOException {
		// with no folders given, names are found in the working directory
		assertTrue(new PapyrusFileResourceLoader().loadText("src/test/resources/robolectric.properties").contains("sdk=35"));

		// data size 0, chunk size 16: the padding block gives no data, the rest follows as is
		byte[] file = new byte[8 + 16 + 16 + 1];
		file[4] = 16;
		// Index 40 is the single byte after 8 + 16 + 16, the only content the stream should yield.
		file[40] = 'x';
		FileOutputStream out = new FileOutputStream(new File(mTmp.getRoot(), "empty.bin"));
		out.write(file);
		out.close();
		String dir = mTmp.getRoot().getPath();
		// Opened with a 16 byte array, the stream reads back just the trailing 'x' and then ends
		// with -1.
		InputStream in = new PapyrusFileResourceLoader(dir, dir).openTextStream("empty.bin", new byte[16]);
		assertEquals('x', in.read());
		assertEquals(-1, in.read());
		in.close();
	}

	/**
	 * NATIVE graphics mode makes the canvas really rasterise the text, so the bitmap's pixels can
	 * be scanned.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sideDotsAreDrawnBelowTheText() throws IOException {
		// The decoration sits on three letters without descenders, so ink below the baseline can
		// only come from the dots.
		write("dots.sbml", "<sbml><p><span text-decoration=\"side-dot\">ace</span></p></sbml>");
		PapyrusCompiler compiler = compilerForTmp();
		PageCompileParams params = new PageCompileParams();
		params.layout.width = 300;
		params.files.add("dots.sbml");
		Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		final PapyrusCanvas canvas = new PapyrusCanvas();
		canvas.setCanvas(new Canvas(bitmap));
		final float[] baseline = new float[1];
		new PageRenderer(new Recorder() {
			@Override
			public void drawText(PageRenderer renderer, float x, float y, float width, float height, String text, float offsetX, float offsetY, Font font, int color, String style) {
				// The baseline is taken as y plus the font's ascent; the call is then passed to a
				// real PapyrusCanvas drawing into the bitmap.
				baseline[0] = y + font.ascent();
				canvas.drawText(x, y, width, height, text, offsetX, offsetY, font, color, style);
			}
		}).draw(compiler.compilePage(params));

		// lowest ends as the bottom-most row holding a pixel more than half opaque, or -1 if
		// nothing was drawn.
		int lowest = -1;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (Color.alpha(bitmap.getPixel(x, y)) > 128) lowest = y;
			}
		}
		// the letters end at the baseline; their dots sit under them
		assertTrue(lowest + " " + baseline[0], lowest > baseline[0] + 2);
	}

	@Test
	public void bonParsesEachConstructAndBrokenTextGivesNull() throws IOException {
		// The input covers escaped quotes, a bare key with dots, an at sign and slashes, a bare
		// value with a space, a list with trailing commas holding numbers, a nested array and a
		// map, and an empty map.
		BonMap map = parse("{\n name: \"Quoted \\\"text\\\"\",\n bare-key.v2@x/y: bare value\n list: [ 1, 2.5, [ nested, ], { k: v, }, ],\n empty: { },\n}\n").toMap();
		assertEquals("Quoted \"text\"", map.getString("name"));
		assertEquals("bare value", map.getString("bare-key.v2@x/y"));
		BonArray list = map.getArray("list");
		assertEquals(4, list.size());
		// Numbers are read back as their text.
		assertEquals("2.5", list.getString(1));
		assertEquals("nested", list.getArray(2).getString(0));
		assertEquals("v", list.getMap(3).getString("k"));
		assertEquals(0, map.getMap("empty").size());
		// Each broken input gives null rather than an exception: empty text, mismatched brackets,
		// a missing colon, an open quote, text after the end and an unclosed list.
		for (String broken : new String[] { "", "{ a: [ 1, 2 }", "{ a b }", "{ a: \"open }", "{ a: 1 } extra", "[ 1, 2" }) {
			assertNull(broken, parse(broken));
		}
	}

	private static BonValue parse(String text) throws IOException {
		// The parser reads a stream, so the text is given as its UTF-8 bytes.
		return BonParser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	/** A compiler that reads the markup written to the temporary folder, as an app's book folder. */
	private PapyrusCompiler compilerForTmp() {
		String dir = mTmp.getRoot().getPath();
		// The loader gets the folder itself and its Images subfolder.
		return new PapyrusCompiler(RuntimeEnvironment.getApplication(), PapyrusFontFactory.getInstance(), new PapyrusFileResourceLoader(dir, dir + "/Images"));
	}

	private void write(String name, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(mTmp.getRoot(), name));
		// Files are written as UTF-8, matching how parse encodes its text.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * A delegate that draws nothing, returns no page marker and false from drawPageBackground;
	 * tests override drawText to capture what would be drawn.
	 */
	private static class Recorder implements BookRenderer.Delegate {
		public void drawText(PageRenderer renderer, float x, float y, float width, float height, String text, float offsetX, float offsetY, Font font, int color, String style) {
		}
		public void drawImage(PageRenderer renderer, float x, float y, float width, float height, String fileName, String method, int capMask) {
		}
		public void fillRect(PageRenderer renderer, float x, float y, float width, float height, int color) {
		}
		public void drawBorder(PageRenderer renderer, float x, float y, float width, float height, float[] lineWidth, int[] lineColor, String[] lineStyle) {
		}
		public String getPageMarker(BookRenderer renderer, Book book, int pageIndex) {
			return null;
		}
		public boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex) {
			return false;
		}
	}
}
