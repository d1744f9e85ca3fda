/*
 * Combines two loaders so that a catalog folder on disk overrides the bundled assets. Each image
 * selection and stream open asks the file loader first, when a folder path was given, and falls
 * back to the asset loader. Both loaders read images from an "Images" subfolder of their root.
 * This class keeps no image registry of its own, and the asserts check that the inherited one
 * stays unset.
 */
package net.jalsavo.papyrus;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.sbml.ImageSpec;

public class PapyrusCatalogResourceLoader extends PapyrusResourceLoader
{
	private PapyrusAssetResourceLoader mAssetLoader;
	private PapyrusFileResourceLoader  mFileLoader;
	
	public PapyrusCatalogResourceLoader(String assetPath, String folderPath)
	{
		super(null);
		mAssetLoader = new PapyrusAssetResourceLoader (assetPath,  assetPath  + "/Images");
		if (folderPath != null)
		{
			mFileLoader  = new PapyrusFileResourceLoader (folderPath, folderPath + "/Images");
		}
	}

	@Override
	public void setTargetSuffix(PapyrusImage.Suffix targetSuffix)
	{
		assert mImageRegistry == null;
		if (mFileLoader != null)
		{
			mFileLoader.setTargetSuffix(targetSuffix);
		}
		mAssetLoader.setTargetSuffix(targetSuffix);
	}

	@Override
	public void refreshImageRegistry()
	{
		// Only the file-backed registry is refreshed; the asset loader's registry is left as it
		// is.
		if (mFileLoader != null)
		{
			mFileLoader.refreshImageRegistry();
		}
	}

	@Override
	public ImageSpec selectImage(String markupName)
	{
		assert mImageRegistry == null;
		ImageSpec imageSpec = null;
		if (mFileLoader != null)
		{
			imageSpec = mFileLoader.selectImage(markupName);
		}
		// With no file loader, or a null from it, the asset loader decides; for a name "cover"
		// found in both, the folder's spec wins.
		if (imageSpec == null)
		{
			imageSpec = mAssetLoader.selectImage(markupName);
		}
		return imageSpec;
	}
	
	@Override
	public PapyrusImage loadImage(String imageName)
	{
		ImageSpec imageSpec = selectImage(imageName);
		if (imageSpec != null)
		{
			// Decodes the spec's file name and keeps its scale; a missing spec or a failed decode
			// gives null.
			BitmapDrawable bitmapDrawable = loadBitmapDrawableInternal(imageSpec.fileName);
			if (bitmapDrawable != null)
			{
				return new PapyrusImage(bitmapDrawable, imageSpec.scale);
			}
		}
		return null;
	}

	@Override
	public InputStream openRawTextStream(String fileName) throws IOException
	{
		if (fileName == "catalog.bon")
		{
			Log.d("test","---");
		}
		
		if (mFileLoader != null)
		{
			// An IOException from the folder is ignored so that the asset copy is tried instead.
			try
			{
				InputStream stream;
				stream = mFileLoader.openRawTextStream(fileName);
				if (stream != null)
				{
					return stream;
				}
			}
			catch (IOException e)
			{
			}
		}
		
		return mAssetLoader.openRawTextStream(fileName);
	}

	@Override
	public InputStream openRawImageStream(String fileName) throws IOException
	{
		assert mImageRegistry == null;
    	if (mFileLoader != null)
		{
			try
			{
				InputStream stream;
				stream = mFileLoader.openRawImageStream(fileName);
				if (stream != null)
				{
					return stream;
				}
			}
			catch (IOException e)
			{
			}
    	}
    	
		return mAssetLoader.openRawImageStream(fileName);
	}
}
