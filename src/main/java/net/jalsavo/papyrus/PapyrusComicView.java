package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * A comic page image. A double tap zooms it in around the tap or back out; while it is zoomed,
 * drags pan it, and a drag past its edge is handed back to page turning. The scale is kept in the
 * global property PapyrusGlobalProperty.SCALE_PROPERTY, which PapyrusBookView reads.
 */
@SuppressLint("ViewConstructor")
public class PapyrusComicView extends PapyrusObjectView implements PapyrusTouchListener {

	private static final float ZOOM_SCALE = 2.0f;

	private final ImageView mImageView;
	private PapyrusImage mImage;
	private final GestureDetector mGestureDetector;

	private float mScale = 1.0f;
	private PointF mLastPoint = null;

	public PapyrusComicView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);

		Rect rect = getObject().getRect();
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setPivotX(0);
		mImageView.setPivotY(0);
		addView(mImageView);
		mImageView.layout(0, 0, (int)rect.width, (int)rect.height);

		String filename = getObject().getProps().get("filename");
		if (filename != null && filename.length() > 0) {
			mImage = mResourceLoader.loadImage(filename);
			if (mImage != null) {
				mImageView.setImageDrawable(mImage.getBitmapDrawable());
			}
		}

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setScale((mScale > 1.0f) ? 1.0f : ZOOM_SCALE, e.getX(), e.getY());
				return true;
			}
		});
	}

	/**
	 * Scales the image about the given local point, keeping that point under the finger as far as
	 * the image still covers the object.
	 */
	private void setScale(float scale, float x, float y) {
		float ratio = scale / mScale;
		mScale = scale;
		mImageView.setScaleX(scale);
		mImageView.setScaleY(scale);
		mImageView.setTranslationX(clamp(x - (x - mImageView.getTranslationX()) * ratio, getWidth()));
		mImageView.setTranslationY(clamp(y - (y - mImageView.getTranslationY()) * ratio, getHeight()));
		PapyrusGlobalProperty.getInstance().setFloat(PapyrusGlobalProperty.SCALE_PROPERTY, scale);
	}

	private float clamp(float translation, int size) {
		return Math.max(size * (1.0f - mScale), Math.min(0.0f, translation));
	}

	@Override
	public void release() {
		if (mScale > 1.0f) {
			setScale(1.0f, 0, 0);
		}
		mImageView.setImageDrawable(null);
		if (mImage != null) {
			Bitmap bitmap = mImage.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	//==============================================================================================
	// PapyrusTouchListener implementation
	//

	@Override
	public void onNotifyReloadProperty() {
		// Do nothing. This object does not support this event.
	}

	@Override
	public boolean onRelayedTouchEvent(MotionEvent ev) {
		Rect rect = getObject().getRect();
		float x = ev.getX() - rect.x;
		float y = ev.getY() - rect.y;
		int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			if (x < 0 || y < 0 || x >= rect.width || y >= rect.height) {
				mLastPoint = null;
				return false;
			}
			mLastPoint = new PointF(x, y);
		} else if (mLastPoint == null) {
			return false;
		}

		MotionEvent localEvent = MotionEvent.obtain(ev);
		localEvent.setLocation(x, y);
		boolean result = mGestureDetector.onTouchEvent(localEvent);
		localEvent.recycle();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mLastPoint = null;
		} else if (mScale > 1.0f && action == MotionEvent.ACTION_MOVE) {
			float dx = x - mLastPoint.x;
			float dy = y - mLastPoint.y;
			float translationX = clamp(mImageView.getTranslationX() + dx, getWidth());
			// A sideways drag that the image can no longer follow turns the page instead.
			if (dx != 0 && Math.abs(dx) >= Math.abs(dy) && translationX == mImageView.getTranslationX()) {
				mLastPoint = null;
				return false;
			}
			mImageView.setTranslationX(translationX);
			mImageView.setTranslationY(clamp(mImageView.getTranslationY() + dy, getHeight()));
			mLastPoint.set(x, y);
			result = true;
		}
		// The book view takes the lift itself, so that its own gesture ends with this one.
		return result || (mScale > 1.0f && action == MotionEvent.ACTION_DOWN);
	}
}
