package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Settings view of a book layout bound by PapyrusBookViewController; it is inflated from the layout.
 */
public class PapyrusSettingsView extends FrameLayout {

    public PapyrusSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
