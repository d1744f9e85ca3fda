/*
 * A standalone overlay ViewGroup that places each child at the Rect stored in its tag and tracks
 * children by name. put, remove and clear change the name map and the child list together, so the
 * two stay in step. hideObject closes the first opened control it finds among the named views.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookOverlayView extends ViewGroup {

    protected HashMap<String, View> mItemViews = new HashMap<String, View>();
    
    public PapyrusBookOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Children without a Rect tag are not laid out; tagged ones span x,y to x+width,y+height,
     * truncated to ints.
     */
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
         int count = this.getChildCount();
         int i;
         for (i = 0; i < count; i++) {
             View subView = this.getChildAt(i);
             if ( subView.getTag() instanceof Rect ) {
                 Rect rect = (Rect) subView.getTag();
                 subView.layout((int) rect.x, (int) rect.y, (int) (rect.x+rect.width), (int) (rect.y+rect.height));
             }
         }
     }

    /* Objects */
    
    public boolean hideObject() {    
        // True only when an open control was found and closed; at most one is closed per call.
        boolean result = false;
        
        Iterator it = mItemViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            View view = (View) pairs.getValue();
            if ( view instanceof PapyrusControlEventListener ) {
                PapyrusControlEventListener eventListener = (PapyrusControlEventListener) view;
                if ( eventListener.isOpened() ) {
                    eventListener.close();
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * A duplicate name is ignored and the first view is kept.
     */
    protected void put(String itemName, View item) {
        if ( mItemViews.get(itemName) == null ) {
            mItemViews.put(itemName, item);
            this.addView(item);
        }
    }

    protected void remove(String itemName) {
        View view = mItemViews.get(itemName);
        if ( view != null ) {
            mItemViews.remove(itemName);
            this.removeView(view);
        }
    }
    
    protected View get(String itemName) {
        return mItemViews.get(itemName);
    }
    
    public void clear() {
        this.removeAllViews();
        mItemViews.clear();
    }
}
