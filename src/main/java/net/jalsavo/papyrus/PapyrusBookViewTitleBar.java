package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Title bar of a book layout bound by PapyrusBookViewController; it is inflated from the layout.
 */
public class PapyrusBookViewTitleBar extends FrameLayout {

    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
