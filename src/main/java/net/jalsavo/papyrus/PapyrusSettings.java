package net.jalsavo.papyrus;

import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

/**
 * The app's settings, read once from the BON file "settings.bon" in the assets of the context
 * that BaseKit was initialized with.
 */
public class PapyrusSettings {

	private static final String SETTINGS_FILE = "settings.bon";

	private static PapyrusSettings mSharedSettings = null;

	private BonMap mSettings;

	public static synchronized PapyrusSettings getSharedSettings() {
		if (mSharedSettings == null) {
			mSharedSettings = new PapyrusSettings();
		}
		return mSharedSettings;
	}

	private PapyrusSettings() {
		try {
			InputStream stream = BaseKit.getInstance().getContext().getAssets().open(SETTINGS_FILE);
			BonValue value = BonParser.parse(stream);
			if (value != null) {
				mSettings = value.toMap();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the '/'-separated keys of path through nested maps; null when a key is missing or the
	 * value at the end is not a string.
	 */
	public String getStringAtPath(String path) {
		BonMap map = mSettings;
		String[] keys = path.split("/");
		for (int i = 0; map != null && i < keys.length; i++) {
			BonValue value = map.get(keys[i]);
			if (value == null) {
				return null;
			}
			if (i == keys.length - 1) {
				return value.isString() ? value.toString() : null;
			}
			map = value.toMap();
		}
		return null;
	}
}
