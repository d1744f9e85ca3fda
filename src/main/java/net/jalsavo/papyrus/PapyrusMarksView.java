package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Marks view named by PapyrusBookViewController, which does not present it yet.
 */
public class PapyrusMarksView extends FrameLayout {

    public enum Mode {
    }

    public PapyrusMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
