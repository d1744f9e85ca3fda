/*
 * Draws a check or uncheck image through a StateListDrawable chosen by the view's selected state.
 * Selection is not kept in the view. For each "group" property, shared preferences store the id of
 * the checked box, so boxes in one group act like radio buttons. Touches arrive through
 * onRelayedTouchEvent. A down inside a slop-enlarged rect takes focus, and a move outside it drops
 * focus. An up inside toggles the stored value and then refreshes every sibling of the same group
 * under the same parent.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressLint("ViewConstructor")
public class PapyrusCheckBox extends PapyrusObjectView implements PapyrusTouchListener
{
	/**
	 * The negative attribute in STATE_UNSELECTED matches when the view is not selected, so exactly
	 * one of the two entries applies.
	 */
	private int[]               STATE_SELECTED = {android.R.attr.state_selected};
	private int[]               STATE_UNSELECTED = {-android.R.attr.state_selected};
	private StateListDrawable   mCheckImageDrawable;
	private RectF               mFocusRect;
	private boolean             mIsFocus = false;
	
	private final String        PREF_CHECKBOX_INFO = "checkboxinfo_pref";
	private final String        KEY_CHECKBOX = "checkbox_";

	@SuppressWarnings("deprecation")
	public PapyrusCheckBox(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper)
	{
		super(context, object, objectHelper);
		
		this.setWillNotDraw(false);
		this.setObjectProperty();
		
		// Slop value to calculate the contact surface. 
		final float slop = 10f;
		
		Rect rect = this.getObject().getRect();
		mFocusRect = new RectF();
		// Enlarges the touch area by the slop on each side; x=100, y=50, width 40, height 20 gives
		// left 90, right 150, top 40, bottom 80.
		mFocusRect.left = rect.x - slop;
		mFocusRect.right = mFocusRect.left + rect.width + (slop * 2);
		mFocusRect.top = rect.y - slop;
		mFocusRect.bottom = mFocusRect.top + rect.height + (slop * 2);
	}

	@SuppressWarnings("deprecation")
	public static Size getObjectSize(PapyrusObjectHelper helper) {
		// Get size
		
		// 1.) check-image's size
		String imageName = helper.getProperty("check-image");
		// Only the check image determines the size; the uncheck image is not consulted.
		return helper.getImageSize(imageName);
	}
	
	private void setObjectProperty()
	{
		PropMap props = this.getObject().getProps();
		
        Drawable checkImage = null;
        String checkImageName = getDataFromProp(props, "check-image");
        if (checkImageName.length() > 0) {
            checkImage = this.loadDrawable(checkImageName);
        }
        
        Drawable uncheckImage = null;
        String uncheckImageName = getDataFromProp(props, "uncheck-image");
        if (uncheckImageName.length() > 0) {
        	uncheckImage = this.loadDrawable(uncheckImageName);
        }
		
        // A missing check image becomes transparent, while a missing uncheck image is replaced
        // only when the check image loaded.
        if (checkImage == null) {
        	checkImage = new ColorDrawable(Color.TRANSPARENT);
        } else if(uncheckImage == null) {
        	uncheckImage = new ColorDrawable(Color.TRANSPARENT);
        }
        
		mCheckImageDrawable = new StateListDrawable();
        mCheckImageDrawable.addState(STATE_SELECTED, checkImage);
        mCheckImageDrawable.addState(STATE_UNSELECTED, uncheckImage);
        
        // Set selected to obtain information. 
        String group = getDataFromProp(props, "group");
        // The stored selection is restored only for grouped boxes; others keep the view's default
        // unselected state.
        if (group.length() > 0)
        {
        	boolean selected = this.getCheckBoxInfo();
        	this.setSelected(selected);
        }
	}
	
	private Drawable loadDrawable(String fileName)
	{
		Drawable drawable = null;
		PapyrusImage img = mResourceLoader.loadImage(fileName);
		if (img != null)
		{
			drawable = img.getBitmapDrawable();
		}
		return drawable;
	}
	
	public void refreshView() {
		boolean selected = this.getCheckBoxInfo();
		this.setSelected(selected);
		this.invalidate();
	}
	
	private boolean getCheckBoxInfo()
	{
		PropMap props = this.getObject().getProps();
        String group = getDataFromProp(props, "group");
        String id = getDataFromProp(props, "id");
        SharedPreferences pref = this.getContext().getSharedPreferences(PREF_CHECKBOX_INFO, Context.MODE_PRIVATE);
        // Group "g" reads key "checkbox_g", which holds the checked box's id or an empty string,
        // compared ignoring case.
        String result = pref.getString(KEY_CHECKBOX + group, "");
        return result.equalsIgnoreCase(id);
	}
	
	private void setCheckBoxInfo(boolean value)
	{
		PropMap props = this.getObject().getProps();
		String group = getDataFromProp(props, "group");
		if (group.length() > 0)
		{
            // Checking stores this id in place of any other box's id, so a group holds at most one
            // selection; unchecking stores an empty string.
            String id = value ? getDataFromProp(props, "id") : "";
            SharedPreferences pref = this.getContext().getSharedPreferences(PREF_CHECKBOX_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_CHECKBOX + group, id);
            editor.commit();
		}
	}
	
	private String getDataFromProp(PropMap map, String key)
	{
        String data = map.get(key);
        if (data == null)
        	data = "";
        return data;
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (mCheckImageDrawable != null)
		{
			Rect displayRect = this.getObject().getRect();

			// Set state.
			if (this.isSelected()) {
				mCheckImageDrawable.setState(STATE_SELECTED);
			} else {
				mCheckImageDrawable.setState(STATE_UNSELECTED);
			}

			// Bounds are view-local from 0,0, with the object's width and height and their
			// fractions truncated.
			mCheckImageDrawable.setBounds(0, 0, (int)displayRect.width, (int)displayRect.height);
			mCheckImageDrawable.draw(canvas);
		}
	}

	@Override
	public void onNotifyReloadProperty() 
	{
	}
	
	@Override
	public void release()
	{
		super.release();
		
		// Detaches the view as the drawable's callback before dropping it; onDraw skips drawing
		// once the field is null.
		mCheckImageDrawable.setCallback(null);
		mCheckImageDrawable = null;
	}

	@Override
	public boolean onRelayedTouchEvent(MotionEvent event) {
		
		boolean result = true;
		
		int action = event.getAction();
		
		// Focus starts only on a down inside the enlarged rect; without focus the event is
		// reported as not handled.
		if (action == MotionEvent.ACTION_DOWN) {
			if (mFocusRect.contains(event.getX(), event.getY())) {
				mIsFocus = true;
			}
		}
		
		if (mIsFocus) {
			switch(action) {
			case MotionEvent.ACTION_UP:
				if (mFocusRect.contains(event.getX(), event.getY())) {
					
					if (this.isEnabled()) {
						// Reverse "selected" of self.
						this.setCheckBoxInfo(!this.isSelected());
						
						String group = this.getObject().getProps().get("group");
						ViewGroup parent = (ViewGroup)this.getParent();
						for (int i=0; i<parent.getChildCount(); i++) {
							View childView = parent.getChildAt(i);
							if (childView instanceof PapyrusCheckBox) {
								PapyrusCheckBox childCheckBox = (PapyrusCheckBox)childView;
								if (group != null && group.equals(childCheckBox.getObject().getProps().get("group"))) {
									childCheckBox.refreshView();
								}
							}
						}
					}
				}
				// Focus is cleared on every up, inside the rect or not, so the next gesture must
				// begin with a new down.
				mIsFocus = false;
				invalidate();
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Leaving the rect during a move cancels the gesture, so a later up inside does
				// not toggle.
				if (!mFocusRect.contains(event.getX(), event.getY())) {
					mIsFocus = false;
				}
				break;
			}
		} else {
			result = false;
		}
		
		return result;
	}
}
