/*
 * Photo view that shows the store's cover image for the product named by the object's "product"
 * property. The image view is sized to the object's rectangle, truncated to whole pixels. When the
 * store has no cover drawable, the view is left untouched.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;

import net.jalsavo.papyrus.bookstore.MainStore;
import net.jalsavo.papyrus.bookstore.StoreProduct;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusCover extends PapyrusPhotoView
{
	public PapyrusCover(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
	}

	@Override
	protected void setObjectProperty() {
		PropMap props = getObject().getProps();
		Rect rect = getObject().getRect();
		
		String identifier = getDataFromProp(props, "product");
		StoreProduct product = MainStore.getMainStore().getProductForIdentifier(identifier);
		Drawable imgDrawable = MainStore.getMainStore().getCoverImageForProduct(product);
		if (imgDrawable != null) {
			mImageView.setImageDrawable(imgDrawable);
			mImageView.setDefaultLayout(0, 0, (int)rect.width, (int)rect.height);
			mImageView.layout(0, 0, (int)rect.width, (int)rect.height);
		}
	}
}
