// Stands in for the native library "sbml", which is not in the repository: the native methods of
// net.jalsavo.papyrus.sbml, answered from the model in SbmlEngine.
package net.jalsavo.papyrus.sbml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import net.jalsavo.papyrus.sbml.SbmlEngine.BookModel;
import net.jalsavo.papyrus.sbml.SbmlEngine.Box;
import net.jalsavo.papyrus.sbml.SbmlEngine.Elem;
import net.jalsavo.papyrus.sbml.SbmlEngine.Item;
import net.jalsavo.papyrus.sbml.SbmlEngine.PageModel;
import net.jalsavo.papyrus.sbml.SbmlEngine.Text;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

@DoNotInstrument
public final class SbmlShadows {

	private SbmlShadows() {
	}

	private static long handle(Item item) {
		return item != null ? item.handle : 0;
	}

	private static Elem elem(long handle) {
		return SbmlEngine.get(handle, Elem.class);
	}

	@DoNotInstrument
	@Implements(Compiler.class)
	public static class ShadowCompiler {
		@RealObject
		private Compiler mReal;

		@Implementation
		protected long nativeCompileBook(Compiler.Delegate delegate, FontFactory fontFactory, PropMap envVariables, BookCompileParams params) {
			return SbmlEngine.compileBook(mReal, delegate, fontFactory, envVariables, params);
		}

		@Implementation
		protected long nativeCompilePage(Compiler.Delegate delegate, FontFactory fontFactory, PropMap envVariables, PageCompileParams params) {
			return SbmlEngine.compilePage(mReal, delegate, fontFactory, envVariables, params);
		}

		@Implementation
		protected long nativeCompileSection(Compiler.Delegate delegate, FontFactory fontFactory, long nativeNode, Page.Layout layout) {
			Elem section = elem(nativeNode);
			return section != null ? SbmlEngine.compilePage(mReal, delegate, fontFactory, section, layout) : 0;
		}
	}

	@DoNotInstrument
	@Implements(Book.class)
	public static class ShadowBook {
		@RealObject
		private Book mReal;

		private static BookModel book(long handle) {
			return SbmlEngine.get(handle, BookModel.class);
		}

		private static PageModel page(long nativeBook, int pageIndex) {
			BookModel book = book(nativeBook);
			return (book != null && pageIndex >= 0 && pageIndex < book.pages.size()) ? book.pages.get(pageIndex) : null;
		}

		@Implementation
		protected void nativeDisposeBook(long nativeBook) {
			SbmlEngine.free(nativeBook);
		}

		@Implementation
		protected int nativeGetPageCount(long nativeBook) {
			return book(nativeBook).pages.size();
		}

		@Implementation
		protected long nativeGetPageAt(long nativeBook, int pageIndex) {
			PageModel page = page(nativeBook, pageIndex);
			return page != null ? SbmlEngine.register(page) : 0;
		}

		@Implementation
		protected Drawable[] nativeGetPageDrawables(long nativeBook, int pageIndex, boolean noBkgnd, String pageMarker, Selection[] selections) {
			PageModel page = page(nativeBook, pageIndex);
			DrawableFactory factory = ReflectionHelpers.getField(mReal, "mDrawableFactory");
			return page != null ? page.drawables(factory, noBkgnd, pageMarker, selections) : new Drawable[0];
		}

		@Implementation
		protected PageBackgroundContext nativeGetPageBackgroundContext(long nativeBook, int pageIndex) {
			PageModel page = page(nativeBook, pageIndex);
			return page != null ? page.background() : null;
		}

		@Implementation
		protected long nativeGetDocument(long nativeBook) {
			return book(nativeBook).doc.root.handle;
		}

		@Implementation
		protected long[] nativeGetTocSections(long nativeBook) {
			BookModel book = book(nativeBook);
			long[] handles = new long[book.doc.toc.size()];
			for (int i = 0; i < handles.length; i++) handles[i] = book.doc.toc.get(i).handle;
			return handles;
		}

		@Implementation
		protected int nativeConvertOffsetToPageIndex(long nativeBook, long offset) {
			return book(nativeBook).pageForOffset(offset);
		}

		@Implementation
		protected long nativeConvertPageIndexToOffset(long nativeBook, int pageIndex) {
			return book(nativeBook).offsetForPage(pageIndex);
		}

		@Implementation
		protected long nativeSearchText(long nativeBook, String text, long minOffset) {
			if (text == null || text.length() == 0) return -1;
			return book(nativeBook).doc.text.indexOf(text, (int) Math.max(0, Math.min(minOffset, Integer.MAX_VALUE)));
		}
	}

	@DoNotInstrument
	@Implements(Page.class)
	public static class ShadowPage {
		@RealObject
		private Page mReal;

		private static PageModel page(long handle) {
			return SbmlEngine.get(handle, PageModel.class);
		}

		@Implementation
		protected void nativeDisposePage(long nativePage) {
			SbmlEngine.free(nativePage);
		}

		@Implementation
		protected float[] nativeGetLayout(long nativePage) {
			return page(nativePage).layout();
		}

		@Implementation
		protected Drawable[] nativeGetDrawables(long nativePage, Selection[] selections) {
			DrawableFactory factory = ReflectionHelpers.getField(mReal, "mDrawableFactory");
			return page(nativePage).drawables(factory, false, null, selections);
		}

		@Implementation
		protected Object[] nativeGetObjects(long nativePage) {
			return page(nativePage).objects();
		}

		@Implementation
		protected String nativeGetProperty(long nativePage, String key, int flag) {
			Elem e = page(nativePage).find(key, flag);
			return e != null ? e.prop(key) : null;
		}

		@Implementation
		protected long nativeGetSectionForProperty(long nativePage, String key, int flag) {
			return handle(page(nativePage).find(key, flag));
		}

		@Implementation
		protected int nativeGetBoxCount(long nativePage) {
			return page(nativePage).boxes.size();
		}

		@Implementation
		protected long nativeGetBoxAt(long nativePage, int boxIndex, char[] buffer) {
			PageModel page = page(nativePage);
			if (boxIndex < 0 || boxIndex >= page.boxes.size()) return 0;
			Box box = page.boxes.get(boxIndex);
			buffer[0] = box.kind;
			return box.handle;
		}

		/** The style of the innermost element at the point (within length pixels) that sets key; 0 when none does. */
		@Implementation
		protected long nativeQueryStyleForProperty(long nativePage, String key, float x, float y, float length) {
			for (Elem e = page(nativePage).hit(x, y, length); e != null && e.parent != null; e = e.parent) {
				if (e.attrs.get(key) != null) return e.handle;
			}
			return 0;
		}
	}

	@DoNotInstrument
	@Implements(Node.class)
	public static class ShadowNode {
		@Implementation
		protected long nativeGetParent(long nativeNode) {
			Item item = SbmlEngine.get(nativeNode, Item.class);
			return item != null ? handle(item.parent) : 0;
		}

		@Implementation
		protected long nativeGetOffset(long nativeNode) {
			Item item = SbmlEngine.get(nativeNode, Item.class);
			return item != null ? item.offset : -1;
		}
	}

	@DoNotInstrument
	@Implements(ElementNode.class)
	public static class ShadowElementNode extends ShadowNode {
		@Implementation
		protected String nativeGetTag(long nativeNode) {
			return elem(nativeNode).tag;
		}

		@Implementation
		protected String nativeGetProperty(long nativeNode, String key) {
			return elem(nativeNode).prop(key);
		}
	}

	@DoNotInstrument
	@Implements(Section.class)
	public static class ShadowSection extends ShadowElementNode {
		@Implementation
		protected String nativeGetText(long nativeNode) {
			return elem(nativeNode).text();
		}

		@Implementation
		protected int nativeGetChildNodeCount(long nativeNode) {
			return elem(nativeNode).kids.size();
		}

		@Implementation
		protected long nativeGetChildNodeAt(long nativeNode, int index, char[] outType) {
			Elem e = elem(nativeNode);
			if (index < 0 || index >= e.kids.size()) return 0;
			Item kid = e.kids.get(index);
			outType[0] = kid instanceof Text ? 't' : 's';
			return kid.handle;
		}

		@Implementation
		protected int nativeGetChildSectionCount(long nativeNode) {
			int count = 0;
			for (Item kid : elem(nativeNode).kids) {
				if (kid instanceof Elem && ((Elem) kid).tag.equals("section")) count++;
			}
			return count;
		}

		@Implementation
		protected long nativeGetChildSectionAt(long nativeNode, int index) {
			for (Item kid : elem(nativeNode).kids) {
				if (kid instanceof Elem && ((Elem) kid).tag.equals("section") && index-- == 0) return kid.handle;
			}
			return 0;
		}
	}

	@DoNotInstrument
	@Implements(Document.class)
	public static class ShadowDocument extends ShadowSection {
		@Implementation
		protected long nativeGetVolume(long nativeDocument) {
			return elem(nativeDocument).doc.text.length();
		}

		@Implementation
		protected long nativeFindSectionById(long nativeNode, String sectionId) {
			return handle(find(elem(nativeNode).doc.root, sectionId));
		}

		private static Elem find(Elem e, String id) {
			if (e.tag.equals("section") && id != null && id.equals(e.attrs.get("id"))) return e;
			for (Item kid : e.kids) {
				Elem found = kid instanceof Elem ? find((Elem) kid, id) : null;
				if (found != null) return found;
			}
			return null;
		}
	}

	@DoNotInstrument
	@Implements(TextNode.class)
	public static class ShadowTextNode extends ShadowNode {
		@Implementation
		protected String nativeGetText(long nativeNode) {
			return SbmlEngine.get(nativeNode, Text.class).text;
		}
	}

	@DoNotInstrument
	@Implements(TextBox.class)
	public static class ShadowTextBox {
		@Implementation
		protected String nativeGetText(long nativeBox) {
			return SbmlEngine.get(nativeBox, Box.class).text.toString();
		}
	}

	@DoNotInstrument
	@Implements(ObjectBox.class)
	public static class ShadowObjectBox {
		@Implementation
		protected String nativeGetProperty(long nativeBox, String key) {
			return SbmlEngine.get(nativeBox, Box.class).elem.prop(key);
		}
	}

	/** A style handle is the handle of the element it belongs to. */
	@DoNotInstrument
	@Implements(Style.class)
	public static class ShadowStyle {
		@Implementation
		protected String nativeGetProperty(long nativeStyle, String key) {
			return elem(nativeStyle).prop(key);
		}

		@Implementation
		protected String nativeSetProperty(long nativeStyle, String key, String value) {
			return elem(nativeStyle).attrs.put(key, value);
		}
	}

	@DoNotInstrument
	@Implements(UnitResolver.class)
	public static class ShadowUnitResolver {
		private static String text(String unit, String property) {
			return (property != null && property.length() > 0) ? property : unit;
		}

		@Implementation
		protected float nativeResolveLength(long nativeUnitResolver, long nativeNode, String unit, String property) {
			return SbmlEngine.get(nativeUnitResolver, SbmlEngine.Layouter.class).length(text(unit, property), elem(nativeNode));
		}

		@Implementation
		protected float nativeResolveFontSize(long nativeUnitResolver, long nativeNode, String unit, String property) {
			return SbmlEngine.get(nativeUnitResolver, SbmlEngine.Layouter.class).resolveFontSize(text(unit, property), elem(nativeNode));
		}
	}

	@DoNotInstrument
	@Implements(ImageRegistry.class)
	public static class ShadowImageRegistry {
		@Implementation
		protected long nativeCreateImageRegistry(String[] imageList) {
			return SbmlEngine.register(imageList.clone());
		}

		@Implementation
		protected void nativeDisposeImageRegistry(long nativeImageRegistry) {
			SbmlEngine.free(nativeImageRegistry);
		}

		@Implementation
		protected ImageSpec nativeSelectImage(long nativeImageRegistry, String fileName, char[] suffix) {
			return SbmlEngine.selectImage(SbmlEngine.get(nativeImageRegistry, String[].class), fileName, suffix);
		}
	}
}
