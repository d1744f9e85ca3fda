/*
 * Represents one catalog by its identifier. The constructor builds portrait and landscape image
 * suffixes from the display metrics, then parses catalog.bon into the map that the getters read.
 * Reading goes through one shared resource loader, created on demand. It serves bundled assets
 * under catalogs/<identifier> and, for a non-embedded catalog, first tries an unpacked folder in
 * the cache directory. updateWithZippedFile unzips into that folder and reloads the data, and
 * discard deletes the folders. Loader creation and updates synchronize on the instance.
 */
package net.jalsavo.papyrus;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class PapyrusCatalog
{
	private final String                 mIdentifier;
	/**
	 * Index 0 is the portrait suffix and index 1 the landscape one; getResourceImageNamed(name,
	 * landscape) picks by this index.
	 */
	private final PapyrusImage.Suffix[]  mTargetSuffix = new PapyrusImage.Suffix[2];

	private boolean                      mEmbedded;
	private String                       mResourcePath;
	private String                       mDataPath;
	private PapyrusCatalogResourceLoader mResourceLoader;

	/**
	 * Root map of catalog.bon, read by every getter below; null until a parse yields a map.
	 */
	private BonMap                       mDataDict;

	public PapyrusCatalog(String identifier, boolean embedded)
	{
		mIdentifier = identifier;
		mEmbedded   = embedded;

		DisplayMetrics dispMetrics = BaseKit.getInstance().getDisplayMetrics();
		
		mTargetSuffix[0] = new PapyrusImage.Suffix(dispMetrics, PapyrusImage.Suffix.ORIENTATION_PORTRAIT, PapyrusImage.Suffix.PAGE_SIDE_COUNT_1);
		mTargetSuffix[1] = new PapyrusImage.Suffix(dispMetrics, PapyrusImage.Suffix.ORIENTATION_LANDSCAPE, PapyrusImage.Suffix.PAGE_SIDE_COUNT_1);
		
		// Must run after the suffixes are set, because it creates the resource loader, which is
		// given mTargetSuffix[0].
		loadCatalogData();
	}
	
	public String getIdentifier()
	{
		return mIdentifier;
	}
	
	public boolean isEmbedded()
	{
		return mEmbedded;
	}
	
	/**
	 * Like the other getters, this expects a map to have been loaded and reads one top-level key
	 * from the catalog.bon layout sketched below.
	 */
	public String getTitle()
	{
		return mDataDict.get("title").toString();
	}
	
	public String getVersion()
	{
		return mDataDict.get("version").toString();
	}
	
	public BonMap getProducts()
	{
		return mDataDict.get("products").toMap();
	}
	
	public BonMap getItems()
	{
		return mDataDict.get("items").toMap();
	}
	
	public BonMap getEvents()
	{
		return mDataDict.get("events").toMap();
	}
	
	public BonMap getDataDict()
	{
		return mDataDict;
	}
	
	public void updateWithZippedFile(String filePath)
	{
		synchronized (this)
		{
            // An embedded catalog's loader reads only assets, so it is dropped and the flag
            // cleared; loadCatalogData then builds a new loader that also reads the unzipped
            // folder first.
            if (mEmbedded)
			{
                mResourceLoader = null;
                mEmbedded = false;
            }

            BaseKit.unzipFileAtPath(filePath, this.getResourcePath());
            
            loadCatalogData();
		}
	}

	public void discard()
	{
		// An embedded catalog keeps its cache folder; each cleared path field is rebuilt by the
		// next call to its getter.
		if (!mEmbedded && BKFileManager.directoryExistsAtPath(this.getResourcePath()))
		{
			BKFileManager.removeItemAtPath(this.getResourcePath());
			mResourcePath = null;
		}

		if (BKFileManager.directoryExistsAtPath(this.getDataPath()))
		{
			BKFileManager.removeItemAtPath(this.getDataPath());
			mDataPath = null;
		}
	}
	
	public PapyrusResourceLoader getResourceLoader()
	{
		PapyrusResourceLoader loader = null;

		synchronized (this)
		{
            // Created once and shared, so a target suffix set through it persists for every later
            // caller.
            if (mResourceLoader == null)
			{
                String assetPath  = this.getEmbeddedPath();
                String folderPath = mEmbedded ? null : this.getResourcePath();

                mResourceLoader = new PapyrusCatalogResourceLoader(assetPath, folderPath);
                mResourceLoader.setTargetSuffix(mTargetSuffix[0]);
            }
            loader = mResourceLoader;
        }

        return loader;
	}
	
	public String getResourcePath()
	{
		if (mResourcePath == null)
		{
			String basePath = BaseKit.getInstance().getPathForCacheDirectory();
			// For cache "/c" and identifier "abc" this gives "/c/catalogs/abc", beside the
			// catalogs.xml that the default storage keeps in "/c/catalogs".
			mResourcePath = String.format("%s/catalogs/%s", basePath, mIdentifier);
		}
		return mResourcePath;
	}
	
	public String getDataPath()
	{
		if (mDataPath == null)
		{
			String basePath = BaseKit.getInstance().getPathForDocumentDirectory();
			mDataPath = String.format("%s/catalogs/%s", basePath, mIdentifier);
			
			// Computing the path also creates the directory, so callers can write into it at once.
			if (!BKFileManager.directoryExistsAtPath(mDataPath))
			{
				BKFileManager.createDirectoryAtPath(mDataPath, true);
			}
		}
		return mDataPath;
	}
	
	private String getEmbeddedPath()
	{
		return String.format("catalogs/%s", mIdentifier);
	}
	
	public InputStream getResourceStreamWithName(String name) throws IOException
	{
	    return this.getResourceStreamWithName(".", name);
	}

	public InputStream getResourceStreamWithName(String directory, String name) throws IOException
	{
		PapyrusResourceLoader resourceLoader = this.getResourceLoader();
		
		// The one-argument overload passes ".", so name "a.txt" becomes "./a.txt".
		String path = String.format("%s/%s", directory, name);
	    return resourceLoader.openTextStream(path);
	}
	
	public Drawable getResourceImageNamed(String name)
	{
		PapyrusResourceLoader resourceLoader = this.getResourceLoader();
		
		PapyrusImage image = resourceLoader.loadImage(name);
		return (image != null) ? image.getBitmapDrawable() : null;
	}

	public Drawable getResourceImageNamed(String name, boolean landscape)
	{
		PapyrusResourceLoader resourceLoader = this.getResourceLoader();
		// Sets the suffix on the shared loader, so later calls to the one-argument overload also
		// use this orientation.
		resourceLoader.setTargetSuffix(mTargetSuffix[landscape ? 1 : 0]);
		
		PapyrusImage image = resourceLoader.loadImage(name);
		return (image != null) ? image.getBitmapDrawable() : null;
	}

	private void loadCatalogData()
	{
		// Node info for catalog
	    /* catalog.bon
		 *  {
		 *      version: "1.0.0",
		 *      products:
		 *      {
		 *      },
		 *      items:
		 *      {
		 *      },
		 *      events:
		 *      {
		 *      },
		 *      title: "Title",
		 *  }
		 */
		try
		{
			InputStream stream = this.getResourceLoader().openTextStream("catalog.bon");
			final String charsetName = "UTF-8";
			InputStreamReader inputStreamReader = new InputStreamReader(stream, charsetName);

			BonValue value = BonParser.parse(inputStreamReader);
			if (value != null && value.isMap())
			{
				mDataDict = value.toMap();
			}
			// BonParser.parse closes the stream, also when reading fails; any failure is swallowed
			// and leaves mDataDict as it was.
			stream.close();
        } catch (Exception e) {
        }
    }
}
