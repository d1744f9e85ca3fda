package net.jalsavo.papyrus.sbml;

/**
 * Owns a native registry built from the image list; released in finalize.
 */
public class ImageRegistry {
	
	private final long mNativeImageRegistry;
	
	public ImageRegistry(String[] imageList) {
		mNativeImageRegistry = nativeCreateImageRegistry(imageList);
		assert(mNativeImageRegistry != 0);
	}

	/**
	 * buffer is handed to native code that may fill it.
	 */
	public ImageSpec selectImage(String fileName, char[] buffer) {
		return nativeSelectImage(mNativeImageRegistry, fileName, buffer);
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDisposeImageRegistry(mNativeImageRegistry);
	}
	
	private native long nativeCreateImageRegistry(String[] imageList);
	private native void nativeDisposeImageRegistry(long nativeImageRegistry);
	private native ImageSpec nativeSelectImage(long nativeImageRegistry, String fileName, char[] suffix);
}
