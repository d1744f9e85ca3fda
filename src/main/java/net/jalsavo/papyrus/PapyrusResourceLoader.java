/*
 * Loads text and images through a registry that maps names to image files and scales. Subclasses
 * supply the raw streams. When a cipher key is given, or has been set as the default, each stream
 * is wrapped in PapyrusEncryptedInputStream before it is read. Images are decoded at their stored
 * pixel size and returned either as drawables or as PapyrusImage objects that carry the registry
 * scale.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.ImageSpec;

public abstract class PapyrusResourceLoader {

	/**
	 * Key used by the one-argument open methods; null means streams are read as they are.
	 */
	private byte[] mDefaultCipherKey = null;
	
    protected final PapyrusImageRegistry mImageRegistry;

	public PapyrusResourceLoader(PapyrusImageRegistry imageRegistry) {
		mImageRegistry = imageRegistry;
	}
	
	public void setTargetSuffix(PapyrusImage.Suffix suffix) {
		mImageRegistry.setTargetSuffix(suffix);
	}
		
	public ImageSpec selectImage(String name) {
		return mImageRegistry.selectImage(name);
	}
	
	public void refreshImageRegistry() {
		mImageRegistry.refreshImageRegistry();
	}
	
	/**
	 * Reads UTF-8 lines and rejoins them with \n, so every line, including the last, ends in \n.
	 * For example, "a\r\nb" becomes "a\nb\n", and an empty source gives an empty string.
	 */
	public String loadText(String name) throws IOException {
		InputStream inputStream = openTextStream(name);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		
		StringBuilder buffer = new StringBuilder();

		for (String line; (line = reader.readLine()) != null; ) {
			buffer.append(line);
			buffer.append("\n");
		}

		inputStream.close();
		
		return buffer.toString();
	}
 
	public void setDefaultCipherKey(byte[] key) {
		mDefaultCipherKey = key;
	}

	/**
	 * Returns null for names unknown to the registry or when there is no registry. Unlike
	 * loadBitmapDrawable, there is no fallback to the raw name.
	 */
	public PapyrusImage loadImage(String name) {
		PapyrusImage papyrusImage = null;
		if (mImageRegistry != null) {
			ImageSpec imageSpec = mImageRegistry.selectImage(name);
			if (imageSpec != null) {
				BitmapDrawable drawable = loadBitmapDrawableInternal(imageSpec.fileName);
				if (drawable != null) {
					papyrusImage = new PapyrusImage(drawable, imageSpec.scale);
				}
			}
		}
		return papyrusImage;
	}

	public BitmapDrawable loadBitmapDrawable(String name) {
		BitmapDrawable bitmapDrawable = null;
		if (mImageRegistry != null) {
			ImageSpec imageSpec = mImageRegistry.selectImage(name);
			// Unregistered names are tried directly as file names.
			if (imageSpec == null) {
				bitmapDrawable = loadBitmapDrawableInternal(name);	
			}
			else {
				bitmapDrawable = loadBitmapDrawableInternal(imageSpec.fileName);	
			}
		}
		return bitmapDrawable;
	}
	
	protected BitmapDrawable loadBitmapDrawableInternal(String name) {
		BitmapDrawable bitmapDrawable = null;

		InputStream inputStream = null;
		
		try {
			inputStream = openImageStream(name);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			// inScaled false keeps the bitmap at its stored pixel size regardless of screen
			// density.
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			bitmapDrawable = new BitmapDrawable(BaseKit.getInstance().getContext().getResources(), bitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The stream is closed on every path, and a failure to close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					// Do nothing.
				}
			}
		}
		
		return bitmapDrawable;
	}
	
	public InputStream openTextStream(String name) throws IOException {
		return openTextStream(name, mDefaultCipherKey);
	}
	
	public InputStream openTextStream(String name, byte[] key) throws IOException {
		InputStream inputStream = openRawTextStream(name);
		// A key wraps the raw stream for decryption; a null key returns the stream unchanged.
		if (key != null) {
			inputStream = new PapyrusEncryptedInputStream(inputStream, key);
		}
		return inputStream;
	}
	
	public InputStream openImageStream(String name) throws IOException {
		return openImageStream(name, mDefaultCipherKey);
	}
	
	public InputStream openImageStream(String name, byte[] key) throws IOException {
		InputStream inputStream = openRawImageStream(name);
		if (key != null) {
			inputStream = new PapyrusEncryptedInputStream(inputStream, key);
		}
		return inputStream;
	}
	
	/**
	 * Subclasses open the unprocessed source; decryption is layered on top in the open methods
	 * above.
	 */
	protected abstract InputStream openRawTextStream(String name) throws IOException;
	
	protected abstract InputStream openRawImageStream(String name) throws IOException;
}
