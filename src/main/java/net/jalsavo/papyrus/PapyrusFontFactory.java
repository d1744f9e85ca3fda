/*
 * Creates Paint-backed fonts for the layout engine, with one factory shared per base size and
 * scale pair through a synchronized instance map. createFont walks a comma-separated family list,
 * preferring bundled asset fonts for serif, sans-serif and the RixGo names and falling back to
 * platform typefaces. It caches the resulting PapyrusFont per family, size, weight and style.
 * Typefaces are cached statically across all factories. Bold or italic that the chosen typeface
 * cannot supply is emulated: italic by skewing the paint, and bold through a flag on the font.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontFactory;

public class PapyrusFontFactory extends FontFactory
{
	public static PapyrusFontFactory getInstance() {
		return getInstance(getDefaultFontSize(), 1);
	}
	
	public static PapyrusFontFactory getInstance(float scale) {
		return getInstance(getDefaultFontSize(), scale);
	}
	
	public static PapyrusFontFactory getInstance(float fontSize, float scale) {
		// Locale.US keeps the decimal point fixed, so the same sizes always map to the same key.
		String key = String.format(Locale.US, "%f:%f", fontSize, scale);
		synchronized(mInstanceMap) {
			PapyrusFontFactory instance = mInstanceMap.get(key);
			if (instance == null) {
				instance = new PapyrusFontFactory(fontSize, scale);
				mInstanceMap.put(key, instance);
			}
			return instance;
		}
	}
	
	public static float getDefaultFontSize() {
		DisplayMetrics dm = BaseKit.getInstance().getDisplayMetrics();
		// (dm.ydpi / DENSITY_DEFAULT) normalizes ydpi to the 160 dpi baseline
		final float BASE_FONT_SIZE = 17;
		// A 320 ydpi screen gives 17 * 320 / 160 = 34.
		return BASE_FONT_SIZE * dm.ydpi / DisplayMetrics.DENSITY_DEFAULT;
	}
	
	public PapyrusFontFactory(float baseSize, float scale) {
		mBaseSize = baseSize;
		mScale = scale;
	}
	
	public float getBaseSize() {
		return mBaseSize;
	}
	
	public float getScale() {
		return mScale;
	}
	
	@Override
	public Font createFont(String familyName, float size, int weight, int style, boolean absoluteSize) {
		boolean bold = (weight >= Font.WEIGHT_BOLD);
		boolean italic = ((style & Font.STYLE_ITALIC) != 0);
		// Absolute sizes skip the scale: base 34, size 1.5 and scale 1.2 give 61.2, or 51 when the
		// size is absolute.
		float fontSize = mBaseSize * size * (absoluteSize ? 1 : mScale);
		// The cache key multiplies the size by 10 before formatting, and weight << (style + 16)
		// folds weight and style into one number.
		String fontHashKey = String.format(Locale.US, "%s_%f_%d", familyName, fontSize * 10, weight << (style + 16));
		// Lookup custom font cache
		PapyrusFont fontData = mFontCache.get(fontHashKey);
		if (fontData == null) {
			Typeface typeface = null;
			if (familyName.length() == 0) {
				familyName = "serif";
			}
			String[] names = familyName.split(",");
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				if (name.equals("serif")) {
					if (bold) {
						typeface = createTypefaceFromAsset("NanumMyeongjoBold.ttf");
						// A real bold typeface was found, so bold no longer needs emulation.
						if (typeface != null) {
							bold = false;
						}
					}
					if (typeface == null) {
						typeface = createTypefaceFromAsset("NanumMyeongjo.ttf");
					}
					if (typeface == null) {
						typeface = Typeface.SERIF;
					}
				} else if (name.equals("sans-serif")) {
					if (bold) {
						typeface = createTypefaceFromAsset("RixGoB.ttf");
						if (typeface != null) {
							bold = false;
						}
					}
					if (typeface == null) {
						typeface = createTypefaceFromAsset("RixGoM.ttf");
					}
					if (typeface == null) {
						typeface = Typeface.SANS_SERIF;
					}
				} else {
					if (name.equals("RixGo L") || name.equals("RixGoL")) {
						typeface = createTypefaceFromAsset("RixGoL.ttf");
					} else if (name.equals("RixGo M") || name.equals("RixGoM")) {
						typeface = createTypefaceFromAsset("RixGoM.ttf");
					} else if (name.equals("RixGo B") || name.equals("RixGoB")) {
						typeface = createTypefaceFromAsset("RixGoB.ttf");
					}
					if (typeface == null) {
						int typefaceStyle = Typeface.NORMAL;
						if (bold && italic) {
							typefaceStyle = Typeface.BOLD_ITALIC;
						} else if (bold) {
							typefaceStyle = Typeface.BOLD;
						} else if (italic) {
							typefaceStyle = Typeface.ITALIC;
						}
						typeface = createTypeface(name, typefaceStyle);
					}
					// Platform typefaces are created with the style already applied, so neither
					// bold nor italic needs emulation afterwards.
					if (typeface != null) {
						bold = false;
						italic = false;
					}
				}
				if (typeface != null) {
					break;
				}
			}
			// When no name in the list yields a typeface, the platform serif face is used.
			if (typeface == null) {
				typeface = Typeface.SERIF;
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			paint.setTypeface(typeface);
			paint.setTextSize(fontSize);
			if (italic) {
				// Emulate italic by shearing/skewing the paint x axis.
				paint.setTextSkewX(0.25f);
			}
			// Stores the requested relative size, not the scaled text size, along with any
			// leftover bold flag for drawing code to emulate.
			fontData = new PapyrusFont(size, paint, bold);
			mFontCache.put(fontHashKey, fontData);
		}
		return fontData;
	}

	public static Typeface createTypefaceFromAsset(String name) {
		Typeface typeface = mTypefaceCache.get(name);
		if (typeface == null) {
			Log.d("papyrus", String.format("typeface cache miss: %s", name));
			AssetManager assets = BaseKit.getInstance().getAssetManager();
			try {
				String path = "fonts/" + name;
				// Failed loads are not cached, so a missing asset is retried on every call.
				typeface = Typeface.createFromAsset(assets, path);
				mTypefaceCache.put(name, typeface);
			} catch (Exception e) {
				typeface = null;
			}
		}
		return typeface;
	}

	public static Typeface createTypeface(String name, int style) {
		// The style is part of the key, so each style of a family is cached separately; asset
		// entries share this map, keyed by bare file name.
		String key = String.format(Locale.US, "%s_%d", name, style);
		Typeface typeface = mTypefaceCache.get(key);
		if (typeface == null) {
			Log.d("papyrus", String.format("typeface cache miss: %s", key));
			typeface = Typeface.create(name, style);
			mTypefaceCache.put(key, typeface);
		}
		return typeface;
	}
	
	private final float mBaseSize;
	private final float mScale;
	private final HashMap<String, PapyrusFont> mFontCache = new HashMap<String, PapyrusFont>();
	private static final HashMap<String, PapyrusFontFactory> mInstanceMap = new HashMap<String, PapyrusFontFactory>();
	private static final HashMap<String, Typeface> mTypefaceCache = new HashMap<String, Typeface>();
}
