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
	 * suffix is the target's image suffix (screen size, aspect ratio, orientation, page side
	 * count, display density), handed to native code.
	 */
	public ImageSpec selectImage(String fileName, char[] suffix) {
		return nativeSelectImage(mNativeImageRegistry, fileName, suffix);
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDisposeImageRegistry(mNativeImageRegistry);
	}
	
	private native long nativeCreateImageRegistry(String[] imageList);
	private native void nativeDisposeImageRegistry(long nativeImageRegistry);
	private native ImageSpec nativeSelectImage(long nativeImageRegistry, String fileName, char[] suffix);
}
