/*
 * Shows a single photo with an optional caption beneath it, and computes the space such an object
 * needs. getObjectSize takes the content size, or derives a size from the image size and a scale
 * ratio, then adds the caption height. The constructor builds the photo and caption views, and
 * setObjectProperty sizes them from the same properties. The photo gets the object's height minus
 * the caption and an 8-pixel gap.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressLint("ViewConstructor")
public class PapyrusPhotoView extends PapyrusObjectView {

	protected PhotoView mImageView;
	private BKCaptionView mCaptionText;
	
	/**
	 * An explicit content size wins; the size is derived from the image only when both dimensions
	 * are zero.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public static Size getObjectSize(PapyrusObjectHelper objectHelper) {
		
		Size result = PapyrusObjectView.getContentSize(objectHelper);
		
		if (result.width == 0 && result.height == 0) {
			
			String filename = objectHelper.getProperty("filename");
			Size photoSize = objectHelper.getImageSize(filename);
			
			// A zero content-ratio is computed from the width property. Example: width 300 and a
			// 600x400 photo give ratio 0.5 and a 300x200 size. With actual-mode on, a
			// 200-pixel-wide photo is narrower than 300 and keeps ratio 1. Without a width or an
			// image width, the ratio is also 1.
			float ratio = objectHelper.getFloatProperty("content-ratio");
			if (ratio == 0) {
				
				float width = objectHelper.resolvePropertyLength("width");			
				boolean actualMode = objectHelper.getBooleanProperty("actual-mode");
				
				if (width > 0 && photoSize.width > 0) {
					if (actualMode == false || photoSize.width > width) {
						ratio = width / photoSize.width;
					}
					else {
						ratio = 1.0f;
					}
				}
				else {
					ratio = 1.0f;
				}
			}
			
			result.width = photoSize.width * ratio;
			result.height = photoSize.height * ratio;
		}
		
		if (objectHelper.getProperty("inner-caption").equalsIgnoreCase("yes") == false) {
			
			float captionHeight = objectHelper.resolvePropertyLength("caption-height");
			
			// Without an explicit caption height, the height is measured from the caption text
			// wrapped to the computed width.
			if (captionHeight == 0) {
				
				String caption = objectHelper.getProperty("caption");
				String subcaption = objectHelper.getProperty("subcaption");
			
				captionHeight = PapyrusObjectView.getCaptionHeightInWidth(result.width, caption, subcaption, objectHelper);
			}
			
			// A caption adds its own height plus the same 8-pixel gap used in setObjectProperty,
			// which keeps the computed size and the layout in step.
			if (captionHeight > 0) {
                result.height += 8;
				result.height += captionHeight;
			}
		}
		
		return result;
	}
	
	public PapyrusPhotoView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
		
		initialize();
	}
	
	private void initialize() {
		
		Context context = getContext();
		
		// Photo view
		mImageView = new PhotoView(context);
		addView(mImageView);

		// Caption view
		mCaptionText = new BKCaptionView(getContext());
		Rect rect = getObject().getRect();
		mCaptionText.setRect(new Rect(0, 0, rect.width, rect.height));
		mCaptionText.setGravity(Gravity.LEFT);
		try {
			mCaptionText.setTypface(PapyrusFontFactory.createTypefaceFromAsset("RixGoM.ttf"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		addView(mCaptionText);
		
		setObjectProperty();
	}
	
	/**
	 * Caption height is worked out first because the photo is laid out in the height left above
	 * it.
	 */
	protected void setObjectProperty() {
		
		PropMap propMap = getObject().getProps();
		Rect rect = getObject().getRect();
		
		float captionHeight = 0;
		
		// Init caption
		if (propMap.get("inner-caption").equalsIgnoreCase("yes") == false) {
			captionHeight = propMap.getFloat("caption-height");
			String caption = propMap.get("caption");
			String subcaption = propMap.get("subcaption");
			float captionSize = propMap.getFloat("caption-size");
			float subcaptionSize = propMap.getFloat("subcaption-size");
			mCaptionText.setCaptionText(caption);
			mCaptionText.setCaptionTextSize(captionSize);
			mCaptionText.setSubcaptionText(subcaption);
			mCaptionText.setSubcaptionTextSize(subcaptionSize);

			// Takes the larger of the configured and measured heights. A positive height moves the
			// caption to the bottom and reserves 8 more pixels.
			captionHeight = Math.max(captionHeight, mCaptionText.getCaptionHeight());
			if (captionHeight > 0)
			{
				mCaptionText.setRect(new Rect(0, rect.height - captionHeight, rect.width, rect.height));
                captionHeight += 8;
			}
		}
		
		// Init Photo
		String filename = getDataFromProp(propMap, "filename");
		if (filename.length() > 0) {
			PapyrusImage pImage = mResourceLoader.loadImage(filename);
			if (pImage != null) {
				Drawable drawable = pImage.getBitmapDrawable();
				mImageView.setImageDrawable(drawable);
				// The photo fills the object's width and the height above the caption.
				mImageView.setDefaultLayout(0, 0, (int)rect.width, (int)(rect.height - captionHeight));
				mImageView.layout(0, 0, (int)rect.width, (int)(rect.height - captionHeight));
			}
		}
	}
	
	public float getCaptionHeight() {
		return mCaptionText.getCaptionHeight();
	}

	@SuppressWarnings("SameParameterValue")
	protected String getDataFromProp(PropMap propMap, String key) {
		String val = propMap.get(key);
		if (val == null) val = "";
		return val;
	}
	
	/**
	 * Takes the drawable off the view before recycling its bitmap. Drawables that are not bitmaps
	 * are only detached.
	 */
	@Override
	public void release() {
		super.release();
		
		Drawable drawable = mImageView.getDrawable();
		mImageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Records its latest layout bounds in mCurrentLayout; setDefaultLayout stores a separate
	 * rectangle.
	 */
	protected class PhotoView extends ImageView {
		private android.graphics.Rect mLayout = new android.graphics.Rect();	
		private android.graphics.Rect mCurrentLayout = new android.graphics.Rect();
		
		public PhotoView(Context context) {
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			mCurrentLayout.left = left;
			mCurrentLayout.top = top;
			mCurrentLayout.right = right;
			mCurrentLayout.bottom = bottom;
			
			super.onLayout(changed, left, top, right, bottom);
		}

		public void setDefaultLayout(int left, int top, int right, int bottom) {
			mLayout = new android.graphics.Rect(left, top, right, bottom);
		}
	}
}
