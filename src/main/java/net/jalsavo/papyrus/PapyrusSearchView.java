package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Search view of a book layout bound by PapyrusBookViewController; it is inflated from the layout.
 */
public class PapyrusSearchView extends FrameLayout {

    public PapyrusSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
