package net.jalsavo.papyrus.sbml;

/**
 * Image file name paired with a scale, as returned from native code by ImageRegistry.selectImage.
 */
public class ImageSpec {
	
	public String fileName;
	public float scale;
	
	public ImageSpec(String fileName, float scale) {
		this.fileName = fileName;
		this.scale = scale;
	}
}
