/*
 * Opens text and image streams from the app's assets, using a text folder and an image folder that
 * are prefixed to each requested name. The image folder is also given to an asset image registry
 * passed to the base loader. Both the asset manager and the display metrics come from the BaseKit
 * singleton.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAssetResourceLoader extends PapyrusResourceLoader {

	private final AssetManager mAssetManager;
	private String mTextDirPath;
	private String mImageDirPath;
	
	/**
	 * With empty folders, names resolve from the asset root. The target image suffix is then set
	 * from the current display metrics.
	 */
	public PapyrusAssetResourceLoader() {
		this("", "");

		DisplayMetrics dm = BaseKit.getInstance().getDisplayMetrics();
		setTargetSuffix(new PapyrusImage.Suffix(dm));
	}
	
	/**
	 * The registry gets the image folder as given, while mImageDirPath gets a trailing slash so
	 * that names can simply be appended.
	 */
	public PapyrusAssetResourceLoader(String textDirPath, String imageDirPath) {
		super(new PapyrusAssetImageRegistry(
				BaseKit.getInstance().getAssetManager(),
				imageDirPath));

		mAssetManager   = BaseKit.getInstance().getAssetManager();
		mTextDirPath    = appendSlash(textDirPath);
		mImageDirPath   = appendSlash(imageDirPath);
	}

	@Override
	public InputStream openRawTextStream(String name) throws IOException {
		// For example, a text folder "text" and the name "a.txt" open the asset "text/a.txt".
		name = mTextDirPath + name;
		return mAssetManager.open(name);
	}

	@Override
	public InputStream openRawImageStream(String name) throws IOException {
		name = mImageDirPath + name;
		return mAssetManager.open(name);
	}

	/**
	 * Adds a slash only when one is needed: "img" becomes "img/", while "img/" and "" stay as they
	 * are, so an empty folder still means the asset root.
	 */
	private String appendSlash(String path) {
		return (path.length() == 0 || path.endsWith("/")) ? path : (path + "/");
	}
}
