/*
 * Lists the image files held in an asset folder for the base image registry. It returns the
 * folder's own entries plus, with a "TOC/" prefix, the entries of its TOC subfolder.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;

public class PapyrusAssetImageRegistry extends PapyrusImageRegistry {

	private final AssetManager mAssetManager;
	private final String mPath;
	
	public PapyrusAssetImageRegistry(AssetManager assetManager, String path) {
		mAssetManager   = assetManager;
		mPath           = path;
	}

	@Override
	protected ArrayList<String> enumerateImageFiles() {
		ArrayList<String> names = new ArrayList<String>();
		
		try {
			for (String x : mAssetManager.list(mPath)) {
				// The TOC entry itself is skipped, because its contents are added below under the
				// "TOC/" prefix.
				if (!x.equals("TOC")) {
					names.add(x);
				}
			}
			
			// The prefix keeps these names relative to mPath, like the top-level names.
			for (String x : mAssetManager.list(mPath + "/TOC")) {
				names.add("TOC/" + x);
			}
		}
		catch(IOException error) {
			// On failure the names gathered so far are still returned, so a failing TOC listing
			// keeps the top-level names.
			error.printStackTrace();
		}
		
		return names;
	}
}
