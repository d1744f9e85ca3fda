/*
 * Holds the inputs for compiling a book (page layout, string properties and source file names) and
 * builds them from a BON map. load walks every key of the map: "layouts" selects the named layout
 * and fills Book.Layout, "files" collects string entries, and any other string value becomes a
 * property. It returns null when the layouts entry is unusable, when no files were found, or when
 * a named layout did not load. The get helpers read string values, parse them as numbers and can
 * scale them by page width or height.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.Iterator;

import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonValue;

public class BookCompileParams {
	
	public final Book.Layout layout;
	public final PropMap props;
	public final ArrayList<String> files;
	
	public BookCompileParams() {
		this.layout = new Book.Layout();
		this.props = new PropMap();
		this.files = new ArrayList<String>();
	}
	
	/**
	 * pageWidth and pageHeight are the target size, used when the layout gives no page size and as
	 * the base for pw/ph suffixes. A layout given as a string counts as loaded but leaves every
	 * layout field at zero.
	 */
	static public BookCompileParams load(BonMap map, String layoutName, int pageWidth, int pageHeight) {
		BookCompileParams params = new BookCompileParams();
		BonValue value;
		BonMap valueMap;
		BonArray valueArray;
		Iterator<String> iterator = map.keyIterator();
		boolean layoutLoaded = false;
		while (iterator.hasNext()) {
			String key = iterator.next();
			value = map.get(key);
			assert(value != null);
			// A non-map value here, or no entry for layoutName, ends loading at once with null,
			// before the file check runs.
			if (key.equals("layouts")) {
				valueMap = value.toMap();
				if (valueMap == null) {
					params = null;
					return params;
				}
				value = valueMap.get(layoutName);
				if (value == null) {
					params = null;
					return params;
				}
				if (value.isString()) {
					layoutLoaded = true;
				}
				else if (value.isMap()) {
					valueMap = value.toMap();
					int pw = pageWidth;
					int ph = pageHeight;
					// A missing two-sided key reads as an empty string, so the layout is
					// one-sided; when two-sided, the width base for margins is halved, e.g. 1024
					// becomes 512.
					params.layout.isTwoSided = get(valueMap, "two-sided").equals("yes");
					if (params.layout.isTwoSided) pw /= 2;
					params.layout.pageWidth = get(valueMap, "page-width", 0.0f);
					params.layout.pageHeight = get(valueMap, "page-height", 0.0f);
					// A zero or absent page size falls back to the target size; an explicit size
					// instead becomes the pw/ph base for the margins below, truncated to an int
					// (600.5 gives 600).
					if (params.layout.pageWidth == 0) {
						params.layout.pageWidth = pw;
					}
					else {
						pw = (int)params.layout.pageWidth;
					}
					if (params.layout.pageHeight == 0) {
						params.layout.pageHeight = ph;
					}
					else {
						ph = (int)params.layout.pageHeight;
					}
					// Margins and gutters accept plain or suffixed numbers: with pw = 512,
					// "0.05pw" gives 25.6.
					params.layout.pageMarginTop = get(valueMap, "margin-top", pw, ph);
					params.layout.pageMarginBottom = get(valueMap, "margin-bottom", pw, ph);
					params.layout.pageMarginLeft = get(valueMap, "margin-left", pw, ph);
					params.layout.pageMarginRight = get(valueMap, "margin-right", pw, ph);
					params.layout.pageGutterLeft = get(valueMap, "gutter-left", pw, ph);
					params.layout.pageGutterRight = get(valueMap, "gutter-right", pw, ph);
					layoutLoaded = true;
				}
			}
			else if (key.equals("files")) {
				valueArray = value.toArray();
				if (valueArray != null) {
					for (int i = 0; i < valueArray.size(); i++) {
						value = valueArray.get(i);
						// Entries that are not strings are skipped without error.
						if (value.isString()) {
							params.files.add(value.toString());
						}
					}
				}
			}
			else {
				// Any other key is kept only when its value is a string; maps and arrays are
				// dropped.
				if (value.isString()) {
					params.props.put(key, value.toString());
				}
			}
		}
		// With no files the result is null even if a layout loaded; when there are files, a
		// non-null layoutName also requires that layout to have loaded.
		if (params.files.size() == 0) {
			params = null;
		}
		else if (layoutName != null && !layoutLoaded) {
			params = null;
		}
		return params;
	}
	
	/**
	 * Returns an empty string for a missing or non-string value, so callers can call equals on the
	 * result without a null check.
	 */
	static protected String get(BonMap map, String key) {
		BonValue value = map.get(key);
		if (value != null && value.isString()) {
			return value.toString();
		}
		else {
			return "";
		}
	}

	/**
	 * A string value is parsed with Float.valueOf, which throws NumberFormatException on
	 * non-numeric text; a missing or non-string value gives defValue.
	 */
	static protected float get(BonMap map, String key, float defValue) {
		BonValue value = map.get(key);
		if (value != null && value.isString()) {
			return Float.valueOf(value.toString()).floatValue();
		}
		else {
			return defValue;
		}
	}
	
	/**
	 * Strips a trailing pw or ph and multiplies by that base, otherwise by 1; e.g. "10" gives 10.0
	 * and "0.1ph" with ph = 800 gives 80.0. A missing or non-string value gives 0.
	 */
	static protected float get(BonMap map, String key, int pw, int ph) {
		float rvalue = 0;
		BonValue value = map.get(key);
		if (value != null && value.isString()) {
			String s = value.toString();
			int f = 1;
			if (s.endsWith("pw")) {
				s = s.substring(0, s.length() - 2);
				f = pw;
			}
			else if (s.endsWith("ph")) {
				s = s.substring(0, s.length() - 2);
				f = ph;
			}
			rvalue = f * Float.valueOf(s);
		}
		return rvalue;
	}
}
