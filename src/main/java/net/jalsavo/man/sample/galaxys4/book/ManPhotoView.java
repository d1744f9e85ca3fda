/*
 * Shows one image from the object's "filename" property, with a caption view laid over it. Both
 * child views fill the object's rectangle. All properties are read once, at construction. release
 * detaches the image and recycles its bitmap.
 */
package net.jalsavo.man.sample.galaxys4.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;

public class ManPhotoView extends PapyrusObjectView {
	protected PhotoView mImageView;
	private BKCaptionView mCaptionText;
	
	public ManPhotoView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
		initialize(objectHelper);
	}
	
	private void initialize(PapyrusObjectHelper objectHelper) {
		// create child views
		Context context = getContext();
		
		// The image view is added before the caption, so the caption is drawn on top of it.
		mImageView = new PhotoView(context);
		addView(mImageView);
		
		mCaptionText = new BKCaptionView(getContext());
		
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
		mCaptionText.setRect(new net.jalsavo.papyrus.sbml.Rect(0, 0, rect.width, rect.height));
		mCaptionText.setGravity(Gravity.CENTER);
		
		try {
			// If the font asset fails to load, the error is logged and the caption keeps its
			// default typeface.
			mCaptionText.setTypface(PapyrusFontFactory.createTypefaceFromAsset("RixGoM.ttf"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addView(mCaptionText);
		
		setObjectProperty();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
    	setMeasuredDimension((int) rect.width, (int) rect.height);
    }
	
	protected void setObjectProperty() {
		PropMap props = getObject().getProps();
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
		float captionH = 0;
		
		// The caption is filled only when "inner-caption" is not "yes"; a missing property reads
		// as an empty string, so the caption is filled.
		if ( ! props.get("inner-caption").equalsIgnoreCase("yes") ) {
			float customH = props.getFloat("caption-height");
			
			String caption = props.get("caption");
			String subcaption = props.get("subcaption");
			float ctSize = props.getFloat("caption-size");
			float sctSize = props.getFloat("subcaption-size");
			
			mCaptionText.setCaptionText(caption);
			mCaptionText.setCaptionTextSize(ctSize);
			mCaptionText.setSubcaptionText(subcaption);
			mCaptionText.setSubcaptionTextSize(sctSize);
			
			captionH = mCaptionText.getCaptionHeight();
			// The larger of the configured and measured heights wins; for example, caption-height
			// 30 with a measured 24 gives 30.
			captionH = Math.max(customH, captionH);
			
			if (captionH > 0) {
				float gap = 8f; // 이미지와 캡션간의 간격
				mCaptionText.setRect(new net.jalsavo.papyrus.sbml.Rect(0, 0, rect.width, rect.height));
			}
		}
		
		String fileName = getDataFromProp(props, "filename");
		// A missing filename reads as empty here, so no image is loaded.
		if (fileName.length() > 0) {
			PapyrusImage pImage = mResourceLoader.loadImage(fileName);
			
			if (pImage != null) {
				Drawable imgDrawable = pImage.getBitmapDrawable();
				mImageView.setImageDrawable(imgDrawable);
				// Sizes and places the image view at the object's origin right away, rather than
				// waiting for a layout pass.
				mImageView.setLayoutParams(new ViewGroup.LayoutParams((int) rect.width, (int) rect.height));
				mImageView.layout(0, 0, (int) rect.width, (int) rect.height);
			}
		}
	}
	
	/**
	 * Returns the caption view's own height, not the maximum with caption-height.
	 */
	public float getCaptionHeight() {
		return mCaptionText.getCaptionHeight();
	}
	
	protected String getDataFromProp(PropMap props, String key) {
		String val = props.get(key);
		
		if (val == null) {
			val = "";
		}
		
		return val;
	}
	
	@Override
	public void release() {
		super.release();
		
		// The drawable is detached before its bitmap is recycled, so the view never draws a
		// recycled bitmap.
		Drawable drwb = mImageView.getDrawable();
		mImageView.setImageDrawable(null);
		
		if (drwb instanceof BitmapDrawable) {
			BitmapDrawable bmpDrwb = (BitmapDrawable) drwb;
			Bitmap bmp = bmpDrwb.getBitmap();
			bmp.recycle();
		}
	}
	
	protected class PhotoView extends ImageView {
		/**
		 * Holds the bounds from the latest layout of this image view.
		 */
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
	}
}
