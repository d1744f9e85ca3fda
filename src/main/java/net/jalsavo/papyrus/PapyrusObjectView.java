/*
 * Base Android view group for one object placed on a book page, built around an sbml object and
 * the helper that resolves its properties. The constructor reads the resource loader and font
 * factory from the helper once, and reads the object's id from its props, so subclasses share them
 * through protected fields. Listeners arrive afterwards through the setters, which the factory
 * calls right after construction. Static helpers compute sizes from the helper's properties
 * without a view instance, and the lifecycle hooks and layout are empty for subclasses to fill.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Only code constructs this view: it has no (Context, AttributeSet) constructor, so lint's check
 * for one is suppressed.
 */
@SuppressLint("ViewConstructor")
public class PapyrusObjectView extends ViewGroup {
	protected final PapyrusResourceLoader mResourceLoader;
	protected final PapyrusObjectHelper mObjectHelper;
	protected PapyrusFontFactory mFontFactory;
	
	/**
	 * Null until set through the setter; the factory sets both listeners on every view it creates.
	 */
	protected PapyrusObjectEventListener mObjectEventListener = null;
	protected PapyrusBookViewEventListener mBookViewEventListener = null;
	
	private final net.jalsavo.papyrus.sbml.Object mObject;
	private final String mObjectID;
	
	public static Size getObjectSize(String layoutName, PapyrusObjectHelper objectHelper) {
		return new Size(0, 0);
	}
	
	public static Size getContentSize(PapyrusObjectHelper objectHelper) {
		Size contentSize;
		
		// Expects two comma-separated lengths, width first; for "320,240" each part goes to
		// resolveLength with its axis name, giving Size(resolveLength("width", "320"),
		// resolveLength("height", "240")). A missing or empty property yields a zero size.
		String propContentSize = objectHelper.getProperty("content-size");
		if (propContentSize != null && propContentSize.length() > 0) {
			String[] digits = propContentSize.split(",");
			float width = objectHelper.resolveLength("width", digits[0]);
			float height = objectHelper.resolveLength("height", digits[1]);
			contentSize = new Size(width, height);
		} else {
			contentSize = new Size(0, 0);
		}
		
		return contentSize;
	}
	
	/**
	 * Height that the caption and subcaption need when wrapped to the given width, measured by a
	 * caption view at the caption-size and subcaption-size that it draws them with.
	 */
	public static float getCaptionHeightInWidth(float width, String caption, String subcaption, PapyrusObjectHelper objectHelper) {
		BKCaptionView captionView = new BKCaptionView(BaseKit.getInstance().getContext());
		captionView.setRect(new Rect(0, 0, width, 0));
		captionView.setCaptionText(caption);
		captionView.setCaptionTextSize(objectHelper.resolvePropertyLength("caption-size"));
		captionView.setSubcaptionText(subcaption);
		captionView.setSubcaptionTextSize(objectHelper.resolvePropertyLength("subcaption-size"));
		return captionView.getCaptionHeight();
	}	
	
	public PapyrusObjectView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		this(context, object, objectHelper, null);
	}
	
	public PapyrusObjectView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper, PapyrusObjectEventListener objectEventListener) {
		super(context);

		// Checked only when the VM runs with assertions enabled.
		assert object != null;

		mObject = object;
		mObjectHelper = objectHelper;
		mResourceLoader = objectHelper.getResourceLoader();
		mObjectEventListener = objectEventListener;
		mFontFactory = objectHelper.getFontFactory();
		mObjectID = mObject.getProps().get("id");
	}

	public net.jalsavo.papyrus.sbml.Object getObject() { return mObject; }
	public String getID() { return mObjectID; }
	
	public void release() {
	}

	public void pause() {
	}

	public void resume() {
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	public void setObjectEventListener(PapyrusObjectEventListener objectEventListener) {
		mObjectEventListener = objectEventListener;
	}

	public void setBookViewEventListener(PapyrusBookViewEventListener bookViewEventListener) {
		mBookViewEventListener = bookViewEventListener;
	}
}
