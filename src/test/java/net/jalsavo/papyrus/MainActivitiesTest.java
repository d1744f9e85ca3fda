package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivitiesTest {

    @Test
    public void mainActivitiesStartBaseKitAndRecordTheStatusBarHeight() {
        for (Class<? extends Activity> type : new Class[] { PapyrusMainActivity.class, PapyrusMainFragmentActivity.class }) {
            DisplayUtils.getInstance().setStatusBarHeight(-1);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            RightToLeftTest.idle();

            assertSame(activity, BaseKit.getInstance().getContext());
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            assertTrue(frame.top > 0);
            assertEquals(frame.top, DisplayUtils.getInstance().getStatusBarHeight());
        }
    }
}
