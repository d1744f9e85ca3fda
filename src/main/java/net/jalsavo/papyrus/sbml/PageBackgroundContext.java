package net.jalsavo.papyrus.sbml;

/**
 * Background color, image name and image method for one page, as returned by
 * Book.getPageBackgroundContext.
 */
public class PageBackgroundContext {
	public final int color;
	public final String imageName;
	public final String imageMethod;
	
	public PageBackgroundContext(int color, String imageName, String imageMethod) {
		this.color = color;
		this.imageName = imageName;
		this.imageMethod = imageMethod;
	}
}
