// Stands in for the native library "sbml" (markup compiler and layout engine), which is not in the
// repository. Plain model behind the shadows in SbmlShadows: handle registry, markup parsing, layout.
package net.jalsavo.papyrus.sbml;

import android.graphics.Color;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

/**
 * Markup: an XML subset with root element sbml. Layout elements are section, p, h1..h6, span, b,
 * i, u, br and pagebreak; any other element is an object whose type is its tag and whose props
 * are its attributes (image and sbml:image are drawn as images). Offsets count the book's text
 * (whitespace collapsed) plus one per object.
 */
@DoNotInstrument
final class SbmlEngine {

	private SbmlEngine() {
	}

	// ---- handle registry ----

	private static final HashMap<Long, java.lang.Object> sHandles = new HashMap<Long, java.lang.Object>();
	private static long sNextHandle = 1;

	static synchronized long register(java.lang.Object target) {
		long handle = sNextHandle++;
		sHandles.put(handle, target);
		return handle;
	}

	static synchronized <T> T get(long handle, Class<T> type) {
		java.lang.Object target = sHandles.get(handle);
		return type.isInstance(target) ? type.cast(target) : null;
	}

	static synchronized void free(long handle) {
		sHandles.remove(handle);
	}

	// ---- document model ----

	static class Item {
		long handle;
		Doc doc;
		Elem parent;
		long offset;
	}

	static final class Text extends Item {
		String text;
	}

	static final class Elem extends Item {
		String tag;
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		final ArrayList<Item> kids = new ArrayList<Item>();
		Map<String, String> fallback;	// the root only: defaults, environment, book properties
		boolean object;

		String prop(String key) {
			String value = attrs.get(key);
			return (value == null && fallback != null) ? fallback.get(key) : value;
		}

		String deep(String key) {
			for (Elem e = this; e != null; e = e.parent) {
				String value = e.prop(key);
				if (value != null) return value;
			}
			return null;
		}

		int depth() {
			int depth = 0;
			for (Elem e = parent; e != null; e = e.parent) depth++;
			return depth;
		}

		boolean isImage() {
			return tag.equals("image") || tag.equals("sbml:image");
		}

		String text() {
			StringBuilder b = new StringBuilder();
			for (Item kid : kids) {
				if (kid instanceof Text) b.append(((Text) kid).text);
				else if (!((Elem) kid).object) b.append(((Elem) kid).text());
			}
			return b.toString();
		}

		PropMap propMap() {
			PropMap props = new PropMap();
			for (Map.Entry<String, String> entry : attrs.entrySet()) props.put(entry.getKey(), entry.getValue());
			return props;
		}
	}

	static final class Doc {
		Elem root;
		final StringBuilder text = new StringBuilder();
		final ArrayList<Elem> toc = new ArrayList<Elem>();
	}

	static boolean isBlock(String tag) {
		return tag.equals("sbml") || tag.equals("section") || tag.equals("p") || isHeading(tag);
	}

	static boolean isHeading(String tag) {
		return tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6';
	}

	static boolean isLayoutTag(String tag) {
		return isBlock(tag) || tag.equals("span") || tag.equals("b") || tag.equals("i") || tag.equals("u")
				|| tag.equals("br") || tag.equals("pagebreak");
	}

	static Map<String, String> rootProps(PropMap env, PropMap props) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("font-family", "serif");
		map.put("font-size", "1");
		map.put("font-no-scale", "no");
		for (PropMap source : new PropMap[] { env, props }) {
			if (source == null) continue;
			for (Iterator<String> it = source.keyIterator(); it.hasNext(); ) {
				String key = it.next();
				map.put(key, source.get(key));
			}
		}
		return map;
	}

	/** Parses the markup files into one document; returns null when one does not parse. */
	static Doc parse(List<String> texts, Map<String, String> rootProps) {
		Doc doc = new Doc();
		doc.root = new Elem();
		doc.root.tag = "document";
		doc.root.fallback = rootProps;
		doc.root.doc = doc;
		doc.root.handle = register(doc.root);
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}
				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}
				public void fatalError(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});
			Parser parser = new Parser(doc);
			for (String text : texts) {
				if (text == null) return null;
				org.w3c.dom.Element element = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
				if (!element.getTagName().equals("sbml")) return null;
				parser.convert(element, doc.root);
			}
		} catch (Exception e) {
			return null;
		}
		return doc;
	}

	/** Builds the model from the DOM, collapsing white space as it goes so offsets count shown text. */
	private static final class Parser {
		final Doc doc;
		boolean atLineStart = true;
		boolean lastSpace = false;
		Text lastText = null;

		Parser(Doc doc) {
			this.doc = doc;
		}

		void convert(org.w3c.dom.Element source, Elem parent) {
			String tag = source.getTagName();
			// Below the root, <sbml> is the object that embeds another markup page.
			boolean object = !isLayoutTag(tag) || (tag.equals("sbml") && parent != doc.root);
			boolean block = !object && (isBlock(tag) || tag.equals("pagebreak"));
			if (block || tag.equals("br")) breakLine();
			Elem e = new Elem();
			e.tag = tag;
			e.doc = doc;
			e.parent = parent;
			e.offset = doc.text.length();
			org.w3c.dom.NamedNodeMap attributes = source.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				e.attrs.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
			e.handle = register(e);
			parent.kids.add(e);
			if (object) {
				e.object = true;
				doc.text.append('\uFFFC');
				atLineStart = false;
				lastSpace = false;
				lastText = null;
				return;
			}
			if (tag.equals("section") && e.attrs.get("toc") != null) doc.toc.add(e);
			for (org.w3c.dom.Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof org.w3c.dom.Element) {
					convert((org.w3c.dom.Element) n, e);
				} else if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE || n.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
					addText(e, n.getNodeValue());
				}
			}
			if (block) breakLine();
		}

		void addText(Elem parent, String raw) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (Character.isWhitespace(c)) {
					if (!atLineStart && !lastSpace) b.append(' ');
					lastSpace = true;
				} else {
					b.append(c);
					lastSpace = false;
					atLineStart = false;
				}
			}
			if (b.length() == 0) return;
			Text t = new Text();
			t.doc = doc;
			t.parent = parent;
			t.offset = doc.text.length();
			t.text = b.toString();
			t.handle = register(t);
			parent.kids.add(t);
			doc.text.append(b);
			lastText = t;
		}

		/** Drops the space that ends a line, so offsets skip it. */
		void breakLine() {
			if (lastText != null && lastText.text.endsWith(" ")) {
				lastText.text = lastText.text.substring(0, lastText.text.length() - 1);
				doc.text.setLength(doc.text.length() - 1);
				if (lastText.text.length() == 0) {
					lastText.parent.kids.remove(lastText);
					free(lastText.handle);
				}
			}
			atLineStart = true;
			lastSpace = false;
			lastText = null;
		}
	}

	// ---- values ----

	/** Reads a leading number and ignores the rest, as the object helper does: "1.5em" gives 1.5. */
	static float atof(String text) {
		if (text == null) return 0;
		int end = 0;
		while (end < text.length() && ("+-.0123456789".indexOf(text.charAt(end)) >= 0)) end++;
		while (end > 0) {
			try {
				return Float.parseFloat(text.substring(0, end));
			} catch (NumberFormatException e) {
				end--;
			}
		}
		return 0;
	}

	static int parseColor(String text) {
		if (text == null || text.length() == 0) return 0;
		try {
			return Color.parseColor(text.trim());
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	static String decoration(Elem e) {
		String decoration = e.deep("text-decoration");
		decoration = (decoration == null || decoration.equals("none")) ? "" : decoration;
		for (Elem p = e; p != null; p = p.parent) {
			if (p.tag.equals("u") && !decoration.contains("underline")) {
				decoration = (decoration + " underline").trim();
			}
		}
		return decoration;
	}

	// ---- pages ----

	static final class Run {
		Text node;
		int start;
		String text;
		Elem elem;
		Font font;
		float x, y, width, height, lineTop, lineHeight;
	}

	static final class Placed {
		Elem elem;
		float x, y, width, height;
	}

	static final class Box {
		long handle;
		char kind;
		Elem elem;
		StringBuilder text;
	}

	static final class PageModel {
		float width, height, marginTop, marginBottom, marginLeft, marginRight;
		Elem start;
		Font font;
		long startOffset = -1;
		boolean used;
		final ArrayList<Run> runs = new ArrayList<Run>();
		final ArrayList<Placed> placed = new ArrayList<Placed>();
		final ArrayList<Box> boxes = new ArrayList<Box>();

		boolean isEmpty() {
			return boxes.isEmpty();
		}

		void noteOffset(long offset) {
			if (startOffset < 0) startOffset = offset;
		}

		float[] layout() {
			return new float[] { width, height, marginTop, marginBottom, marginLeft, marginRight };
		}

		/** The element holding a property: the page's content first, then where the page starts, the document root last. */
		Elem find(String name, int flag) {
			ArrayList<Elem> anchors = new ArrayList<Elem>();
			for (Box box : boxes) anchors.add(box.kind == 'o' ? box.elem.parent : box.elem);
			anchors.add(start);
			Elem found = null;
			for (Elem anchor : anchors) {
				for (Elem e = anchor; e != null && e.parent != null; e = e.parent) {
					if (e.attrs.get(name) != null) {
						if (flag == Page.PROPGET_ORDER_FIRST) return e;
						if (found == null || e.depth() > found.depth()) found = e;
						break;
					}
				}
			}
			if (found == null && start.doc.root.prop(name) != null) found = start.doc.root;
			return found;
		}

		Elem hit(float x, float y, float tolerance) {
			for (Run r : runs) {
				if (x >= r.x - tolerance && x <= r.x + r.width + tolerance && y >= r.lineTop - tolerance && y <= r.lineTop + r.lineHeight + tolerance) return r.elem;
			}
			for (Placed p : placed) {
				if (x >= p.x - tolerance && x <= p.x + p.width + tolerance && y >= p.y - tolerance && y <= p.y + p.height + tolerance) return p.elem;
			}
			return null;
		}

		Object[] objects() {
			ArrayList<Object> objects = new ArrayList<Object>();
			for (Placed p : placed) {
				if (!p.elem.isImage()) {
					objects.add(new Object(p.elem.tag, new Rect(p.x, p.y, p.width, p.height), new ObjectNode(p.elem.handle), p.elem.propMap()));
				}
			}
			return objects.toArray(new Object[objects.size()]);
		}

		PageBackgroundContext background() {
			return new PageBackgroundContext(parseColor(start.deep("background-color")), start.deep("background-image"), method(start.deep("background-method")));
		}

		Drawable[] drawables(DrawableFactory factory, boolean noBkgnd, String pageMarker, Selection[] selections) {
			ArrayList<Drawable> list = new ArrayList<Drawable>();
			if (!noBkgnd) {
				PageBackgroundContext bg = background();
				if (bg.color != 0) list.add(factory.createRectDrawable(0, 0, width, height, bg.color));
				if (bg.imageName != null) list.add(factory.createImageDrawable(0, 0, width, height, bg.imageName, bg.imageMethod, 0));
			}
			if (isEmpty() && pageMarker != null && pageMarker.length() > 0) {
				float w = font.measureText(pageMarker);
				list.add(factory.createTextDrawable((width - w) / 2, (height - font.lineHeight()) / 2, w, font.lineHeight(), 0, 0, pageMarker, font, 0, ""));
			}
			for (Placed p : placed) {
				if (p.elem.isImage()) {
					list.add(factory.createImageDrawable(p.x, p.y, p.width, p.height, p.elem.prop("filename"), method(p.elem.prop("method")), 0));
				}
			}
			ArrayList<Drawable> texts = new ArrayList<Drawable>();
			for (Run r : runs) {
				int color = parseColor(r.elem.deep("color"));
				String decoration = decoration(r.elem);
				long offset = r.node.offset + r.start;
				// Cut the run where selections start and end; each piece is drawn on its own.
				ArrayList<Integer> cuts = new ArrayList<Integer>();
				cuts.add(0);
				cuts.add(r.text.length());
				if (selections != null) {
					for (Selection s : selections) {
						for (long edge : new long[] { s.offset - offset, s.offset + s.length - offset }) {
							if (edge > 0 && edge < r.text.length() && !cuts.contains((int) edge)) cuts.add((int) edge);
						}
					}
				}
				java.util.Collections.sort(cuts);
				for (int i = 0; i + 1 < cuts.size(); i++) {
					int a = cuts.get(i), b = cuts.get(i + 1);
					Selection sel = null;
					if (selections != null) {
						for (Selection s : selections) {
							if (s.length > 0 && offset + a >= s.offset && offset + a < s.offset + s.length) {
								sel = s;
								break;
							}
						}
					}
					String piece = r.text.substring(a, b);
					float x = r.x + (a == 0 ? 0 : r.font.measureText(r.text.substring(0, a)));
					float w = (a == 0 && b == r.text.length()) ? r.width : r.font.measureText(piece);
					int c = color;
					String d = decoration;
					if (sel != null) {
						if (sel.highlightColor != 0) list.add(factory.createRectDrawable(x, r.lineTop, w, r.lineHeight, sel.highlightColor));
						if (sel.textColor != 0) c = sel.textColor;
						if (sel.textDecoration != null && sel.textDecoration.length() > 0) d = (d + " " + sel.textDecoration).trim();
					}
					texts.add(factory.createTextDrawable(x, r.y, w, r.height, 0, 0, piece, r.font, c, d));
				}
			}
			list.addAll(texts);
			return list.toArray(new Drawable[list.size()]);
		}
	}

	static String method(String method) {
		return method != null ? method : "stretch";
	}

	static final class BookModel {
		Doc doc;
		final ArrayList<PageModel> pages = new ArrayList<PageModel>();

		/** Fills the start offsets of pages without content from the page after them. */
		void settleOffsets() {
			long next = doc.text.length();
			for (int i = pages.size() - 1; i >= 0; i--) {
				PageModel page = pages.get(i);
				if (page.startOffset < 0) page.startOffset = next;
				next = page.startOffset;
			}
		}

		int pageForOffset(long offset) {
			int found = 0;
			for (int i = 0; i < pages.size(); i++) {
				if (pages.get(i).startOffset <= offset && !pages.get(i).isEmpty()) found = i;
			}
			return found;
		}

		long offsetForPage(int index) {
			if (pages.isEmpty()) return 0;
			return pages.get(Math.max(0, Math.min(index, pages.size() - 1))).startOffset;
		}
	}

	// ---- layout ----

	/** Lays out the content of one compile; also serves as that compile's UnitResolver. */
	static final class Layouter {
		final Compiler compiler;
		final Compiler.Delegate delegate;
		final FontFactory fonts;
		final boolean paged;
		final float width, height, marginTop, marginBottom, marginLeft, marginRight;
		final HashMap<Elem, Font> fontCache = new HashMap<Elem, Font>();
		final ArrayList<PageModel> pages = new ArrayList<PageModel>();
		final ArrayList<Atom> para = new ArrayList<Atom>();
		final long resolver;
		PageModel page;
		Elem block;
		float y, pending;

		Layouter(Compiler compiler, Compiler.Delegate delegate, FontFactory fonts, boolean paged, float width, float height,
				float marginTop, float marginBottom, float marginLeft, float marginRight) {
			this.compiler = compiler;
			this.delegate = delegate;
			this.fonts = fonts;
			this.paged = paged;
			this.width = width;
			this.height = height;
			this.marginTop = marginTop;
			this.marginBottom = marginBottom;
			this.marginLeft = marginLeft;
			this.marginRight = marginRight;
			resolver = register(this);
		}

		float contentWidth() {
			return width - marginLeft - marginRight;
		}

		float contentHeight() {
			return height - marginTop - marginBottom;
		}

		void finish() {
			flush();
			if (!paged && height <= 0) page.height = marginTop + y + marginBottom;
			free(resolver);
		}

		void newPage(Elem start) {
			page = new PageModel();
			page.width = width;
			page.height = height;
			page.marginTop = marginTop;
			page.marginBottom = marginBottom;
			page.marginLeft = marginLeft;
			page.marginRight = marginRight;
			page.start = start;
			page.font = font(start);
			pages.add(page);
			y = 0;
			pending = 0;
		}

		// -- styles --

		float fontSize(Elem e) {
			if (e == null) return 1;
			String own = e.prop("font-size");
			if (own != null) return own.endsWith("em") ? atof(own) * fontSize(e.parent) : atof(own);
			if (isHeading(e.tag)) return new float[] { 2f, 1.5f, 1.17f, 1f, 0.83f, 0.67f }[e.tag.charAt(1) - '1'] * fontSize(e.parent);
			return fontSize(e.parent);
		}

		Font font(Elem e) {
			Font font = fontCache.get(e);
			if (font == null) {
				boolean bold = false, italic = false, boldSet = false, italicSet = false;
				for (Elem p = e; p != null; p = p.parent) {
					String weight = p.attrs.get("font-weight");
					if (!boldSet && (weight != null || p.tag.equals("b") || isHeading(p.tag))) {
						bold = weight == null || weight.equals("bold") || atof(weight) >= Font.WEIGHT_BOLD;
						boldSet = true;
					}
					String style = p.attrs.get("font-style");
					if (!italicSet && (style != null || p.tag.equals("i"))) {
						italic = style == null || style.equals("italic");
						italicSet = true;
					}
				}
				String family = e.deep("font-family");
				font = fonts.createFont(family != null ? family : "", fontSize(e), bold ? Font.WEIGHT_BOLD : Font.WEIGHT_NORMAL,
						italic ? Font.STYLE_ITALIC : 0, "yes".equals(e.deep("font-no-scale")));
				fontCache.put(e, font);
			}
			return font;
		}

		/** Lengths in px (or no unit), pw, ph, cw, ch, mt, mb, ml, mr and em (the node's line height). */
		float length(String text, Elem e) {
			if (text == null) return 0;
			text = text.trim();
			float value = atof(text);
			if (text.endsWith("pw")) return value * width;
			if (text.endsWith("ph")) return value * height;
			if (text.endsWith("cw")) return value * contentWidth();
			if (text.endsWith("ch")) return value * contentHeight();
			if (text.endsWith("mt")) return value * marginTop;
			if (text.endsWith("mb")) return value * marginBottom;
			if (text.endsWith("ml")) return value * marginLeft;
			if (text.endsWith("mr")) return value * marginRight;
			if (text.endsWith("em")) return value * font(e).lineHeight();
			return value;
		}

		float resolveFontSize(String text, Elem e) {
			float value = atof(text);
			return (text != null && text.endsWith("em")) ? value * fontSize(e.parent) : value;
		}

		// -- walking --

		void walk(Elem e) {
			if (e.object) {
				para.add(objectAtom(e));
				return;
			}
			if (e.tag.equals("br")) {
				Atom brk = new Atom();
				brk.brk = true;
				para.add(brk);
				return;
			}
			if (e.tag.equals("pagebreak")) {
				flush();
				if (paged && page.used) newPage(e);
				return;
			}
			Elem outer = block;
			boolean isBlock = isBlock(e.tag);
			if (isBlock) {
				flush();
				block = e;
			}
			for (Item kid : e.kids) {
				if (kid instanceof Elem) {
					walk((Elem) kid);
				} else {
					addWords((Text) kid);
				}
			}
			if (isBlock) {
				flush();
				block = outer;
			}
		}

		void addWords(Text t) {
			Font font = font(t.parent);
			int i = 0;
			while (i < t.text.length()) {
				int j = i + 1;
				if (t.text.charAt(i) != ' ') {
					while (j < t.text.length() && t.text.charAt(j) != ' ') j++;
				}
				Atom a = new Atom();
				a.node = t;
				a.start = i;
				a.text = t.text.substring(i, j);
				a.space = a.text.equals(" ");
				a.font = font;
				a.width = font.measureText(a.text);
				para.add(a);
				i = j;
			}
		}

		Atom objectAtom(Elem e) {
			PropMap props = e.propMap();
			Size size = delegate.getObjectSize(compiler, new UnitResolver(resolver), new ObjectNode(e.handle), e.tag, props);
			String wText = e.attrs.get("width"), hText = e.attrs.get("height");
			float w = (wText != null && wText.length() > 0) ? length(wText, e) : -1;
			float h = (hText != null && hText.length() > 0) ? length(hText, e) : -1;
			float sw = size != null ? size.width : 0, sh = size != null ? size.height : 0;
			if (w < 0 && h < 0) {
				w = sw;
				h = sh;
			} else if (w < 0) {
				w = sh > 0 ? sw * h / sh : sw;
			} else if (h < 0) {
				h = sw > 0 ? sh * w / sw : sh;
			}
			float scale = 1;
			if (w > contentWidth() && w > 0) scale = contentWidth() / w;
			if (paged && h * scale > contentHeight() && h > 0) scale = contentHeight() / h;
			Atom a = new Atom();
			a.object = e;
			a.width = w * scale;
			a.height = h * scale;
			return a;
		}

		// -- lines --

		void flush() {
			if (para.isEmpty()) return;
			Elem blockElem = block != null ? block : page.start;
			Font blockFont = font(blockElem);
			float cw = contentWidth();
			ArrayList<Atom> line = new ArrayList<Atom>();
			float lineWidth = 0;
			for (int k = 0; k < para.size(); k++) {
				Atom a = para.get(k);
				if (a.brk) {
					placeLine(line, blockElem, blockFont);
					line = new ArrayList<Atom>();
					lineWidth = 0;
					continue;
				}
				if (a.space && line.isEmpty()) continue;
				if (!a.space && !line.isEmpty() && lineWidth + a.width > cw) {
					placeLine(line, blockElem, blockFont);
					line = new ArrayList<Atom>();
					lineWidth = 0;
				}
				if (a.object == null && !a.space && a.width > cw && line.isEmpty() && a.text.length() > 1) {
					// A word wider than the line is cut where it stops fitting.
					int n = 1;
					while (n < a.text.length() - 1 && a.font.measureText(a.text.substring(0, n + 1)) <= cw) n++;
					Atom rest = new Atom();
					rest.node = a.node;
					rest.start = a.start + n;
					rest.text = a.text.substring(n);
					rest.font = a.font;
					rest.width = a.font.measureText(rest.text);
					para.add(k + 1, rest);
					a.text = a.text.substring(0, n);
					a.width = a.font.measureText(a.text);
				}
				line.add(a);
				lineWidth += a.width;
			}
			if (!line.isEmpty()) placeLine(line, blockElem, blockFont);
			para.clear();
			pending = length(blockElem.deep("paragraph-spacing"), blockElem);
		}

		void placeLine(ArrayList<Atom> line, Elem blockElem, Font blockFont) {
			while (!line.isEmpty() && line.get(line.size() - 1).space) line.remove(line.size() - 1);
			float ascent = 0, below = 0, lineWidth = 0;
			if (line.isEmpty()) {
				ascent = blockFont.ascent();
				below = blockFont.lineHeight() - ascent;
			}
			for (Atom a : line) {
				if (a.object != null) {
					ascent = Math.max(ascent, a.height);
				} else {
					ascent = Math.max(ascent, a.font.ascent());
					below = Math.max(below, a.font.lineHeight() - a.font.ascent());
				}
				lineWidth += a.width;
			}
			float lineHeight = ascent + below;
			if (paged && page.used && y + pending + lineHeight > contentHeight()) newPage(blockElem);
			if (page.used) y += pending;
			float top = marginTop + y;
			String align = blockElem.deep("text-align");
			float x = marginLeft;
			if ("center".equals(align)) x += (contentWidth() - lineWidth) / 2;
			else if ("right".equals(align)) x += contentWidth() - lineWidth;
			Run run = null;
			StringBuilder lineText = new StringBuilder();
			for (Atom a : line) {
				if (a.object != null) {
					Placed p = new Placed();
					p.elem = a.object;
					p.x = x;
					p.y = top + ascent - a.height;
					p.width = a.width;
					p.height = a.height;
					page.placed.add(p);
					page.noteOffset(a.object.offset);
					addBox('o', a.object, null);
					run = null;
				} else if (run != null && run.node == a.node && run.start + run.text.length() == a.start) {
					run.text += a.text;
					run.width += a.width;
					lineText.append(a.text);
				} else {
					run = new Run();
					run.node = a.node;
					run.start = a.start;
					run.text = a.text;
					run.elem = a.node.parent;
					run.font = a.font;
					run.x = x;
					run.y = top + ascent - a.font.ascent();
					run.width = a.width;
					run.height = a.font.lineHeight();
					run.lineTop = top;
					run.lineHeight = lineHeight;
					page.runs.add(run);
					page.noteOffset(a.node.offset + a.start);
					lineText.append(a.text);
				}
				x += a.width;
			}
			if (lineText.length() > 0) {
				Box last = page.boxes.isEmpty() ? null : page.boxes.get(page.boxes.size() - 1);
				if (last != null && last.kind == 't' && last.elem == blockElem) {
					last.text.append(' ').append(lineText);
				} else {
					addBox('t', blockElem, lineText.toString());
				}
			}
			y += lineHeight;
			page.used = true;
			pending = length(blockElem.deep("line-spacing"), blockElem);
		}

		void addBox(char kind, Elem elem, String text) {
			Box box = new Box();
			box.kind = kind;
			box.elem = elem;
			box.text = new StringBuilder(text != null ? text : "");
			box.handle = register(box);
			page.boxes.add(box);
		}
	}

	static final class Atom {
		Text node;
		int start;
		String text;
		Font font;
		Elem object;
		boolean space, brk;
		float width, height;
	}

	// ---- compiles ----

	static long compileBook(Compiler compiler, Compiler.Delegate delegate, FontFactory fonts, PropMap env, BookCompileParams params) {
		ArrayList<String> texts = new ArrayList<String>();
		for (String file : params.files) texts.add(delegate.getFileText(compiler, file));
		Doc doc = parse(texts, rootProps(env, params.props));
		if (doc == null) return 0;
		Book.Layout l = params.layout;
		Layouter layouter = new Layouter(compiler, delegate, fonts, true, l.pageWidth, l.pageHeight, l.pageMarginTop, l.pageMarginBottom,
				l.pageMarginLeft + l.pageGutterLeft, l.pageMarginRight + l.pageGutterRight);
		for (Item kid : doc.root.kids) {
			Elem file = (Elem) kid;
			layouter.flush();
			if (layouter.page == null || layouter.page.used) layouter.newPage(file);
			layouter.walk(file);
		}
		layouter.finish();
		BookModel book = new BookModel();
		book.doc = doc;
		book.pages.addAll(layouter.pages);
		book.settleOffsets();
		return register(book);
	}

	static long compilePage(Compiler compiler, Compiler.Delegate delegate, FontFactory fonts, Elem content, Page.Layout l) {
		Layouter layouter = new Layouter(compiler, delegate, fonts, false, l.width, l.height, l.marginTop, l.marginBottom, l.marginLeft, l.marginRight);
		layouter.newPage(content);
		layouter.walk(content);
		layouter.finish();
		return register(layouter.page);
	}

	static long compilePage(Compiler compiler, Compiler.Delegate delegate, FontFactory fonts, PropMap env, PageCompileParams params) {
		ArrayList<String> texts = new ArrayList<String>();
		for (String file : params.files) texts.add(delegate.getFileText(compiler, file));
		Doc doc = parse(texts, rootProps(env, null));
		return doc == null ? 0 : compilePage(compiler, delegate, fonts, doc.root, params.layout);
	}

	// ---- image registry ----

	private static float density(char letter) {
		switch (letter) {
		case 'l': return 0.75f;
		case 'm': return 1f;
		case 'h': return 1.5f;
		case 'x': return 2f;
		case 'u': return 3f;
		default: return 0;
		}
	}

	/**
	 * Picks among names like base-SAOP@D.ext (screen size, aspect ratio, orientation, page sides,
	 * density; each of the four may be universal: u, u, u, 0) the one that best fits the target.
	 */
	static ImageSpec selectImage(String[] names, String fileName, char[] target) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) return null;
		String base = fileName.substring(0, dot), ext = fileName.substring(dot);
		float targetDensity = density(target[4]) > 0 ? density(target[4]) : 1;
		String best = null;
		float bestScore = -1, bestScale = 1;
		for (String name : names) {
			if (!name.endsWith(ext)) continue;
			String core = name.substring(0, name.length() - ext.length());
			float d = 0;
			int at = core.lastIndexOf('@');
			if (at >= 0 && at == core.length() - 2 && density(core.charAt(at + 1)) > 0) {
				d = density(core.charAt(at + 1));
				core = core.substring(0, at);
			}
			String suffix = "uuu0";
			if (!core.equals(base)) {
				if (core.length() != base.length() + 5 || !core.startsWith(base) || core.charAt(base.length()) != '-') continue;
				suffix = core.substring(base.length() + 1);
			}
			float score = 0;
			boolean fits = true;
			for (int k = 0; k < 4; k++) {
				char c = suffix.charAt(k);
				if (c == target[k]) score += (8 >> k) * 100;
				else if (c != (k == 3 ? '0' : 'u')) fits = false;
			}
			if (!fits) continue;
			if (d == targetDensity) score += 40;
			else if (d > targetDensity) score += 30 - (d - targetDensity);
			else if (d > 0) score += 20 - (targetDensity - d);
			else score += 10;
			if (score > bestScore) {
				bestScore = score;
				best = name;
				bestScale = d > 0 ? d / targetDensity : 1;
			}
		}
		if (best == null && java.util.Arrays.asList(names).contains(fileName)) {
			// A name given with its own suffix is taken as it is.
			int at = fileName.lastIndexOf('@');
			float d = (at >= 0 && at == dot - 2) ? density(fileName.charAt(at + 1)) : 0;
			return new ImageSpec(fileName, d > 0 ? d / targetDensity : 1);
		}
		return best != null ? new ImageSpec(best, bestScale) : null;
	}
}
