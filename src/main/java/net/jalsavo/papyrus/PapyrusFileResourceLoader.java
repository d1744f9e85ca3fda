/*
 * Loads book text and images from two directories on the file system, with image enumeration
 * handled by a file-based registry over the image directory.
 */
package net.jalsavo.papyrus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PapyrusFileResourceLoader extends PapyrusResourceLoader
{
	/**
	 * The current directory "." resolves filenames against the working directory.
	 */
	public PapyrusFileResourceLoader() {
		this(".", ".");
	}
	
	public PapyrusFileResourceLoader(String textDirPath, String imageDirPath) {
		super(new PapyrusFileImageRegistry(imageDirPath));
		mTextDirPath = textDirPath;
		mImageDirPath = imageDirPath;
	}
	
	@Override
	protected InputStream openRawTextStream(String filename) throws IOException {
		// File(parent, child) joins the name onto the directory; a missing file throws
		// FileNotFoundException.
		return new FileInputStream(new File(mTextDirPath, filename));
	}

	@Override
	protected InputStream openRawImageStream(String filename) throws IOException {
		return new FileInputStream(new File(mImageDirPath, filename));
	}

	private String mTextDirPath;
	private String mImageDirPath;
}
