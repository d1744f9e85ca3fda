/*
 * Stands in for Android's own listing of an asset folder, which the host (Robolectric) gets wrong:
 * for a folder inside the app's package it lists every file below it ("SampleStore/catalog.bon"),
 * where Android lists the folder's own entries ("SampleStore").
 */
package net.jalsavo.papyrus.stubs;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowAssetManagerList extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		if (names == null) {
			return null;
		}
		LinkedHashSet<String> entries = new LinkedHashSet<String>();
		for (String name : names) {
			int slash = name.indexOf('/');
			entries.add(slash < 0 ? name : name.substring(0, slash));
		}
		return entries.toArray(new String[entries.size()]);
	}
}
