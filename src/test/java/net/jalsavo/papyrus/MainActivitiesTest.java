/*
 * Starts each main activity in turn under a status-bar window and checks that it initializes
 * BaseKit with itself and stores a status bar height of 24 in DisplayUtils. Before each start the
 * stored height is reset to -1, so every activity must record the height itself. The status bar is
 * switched on by reflection before the loop and switched off again in a finally block, so a
 * failure does not leave it on for later tests.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;

/**
 * The main activities started in a window with a status bar. Robolectric gives its windows no
 * status bar and answers getWindowVisibleDisplayFrame with the whole display; here its system UI
 * (not public in Robolectric, so reached by reflection) gets its standard status bar, 24 dp, and
 * the decor view computes its visible frame from the window's insets, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivitiesTest.ShadowDecorView.class)
public class MainActivitiesTest {

    /**
     * DecorView is an internal class, so it is named by string and marked as outside the public
     * SDK.
     */
    @Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
    public static class ShadowDecorView extends ShadowViewGroup {
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            // Runs View's own implementation, not Robolectric's shadow, so the frame is computed
            // from the window's insets.
            reflector(ViewReflector.class, realView).getWindowVisibleDisplayFrame(outRect);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        /**
         * Direct dispatches to the real method body instead of the installed shadow.
         */
        @Direct
        void getWindowVisibleDisplayFrame(Rect outRect);
    }

    @Test
    public void mainActivitiesStartBaseKitAndRecordTheStatusBarHeight() throws Exception {
        setStatusBar("STANDARD_STATUS_BAR");
        try {
            for (Class<? extends Activity> type : new Class[] { PapyrusMainActivity.class, PapyrusMainFragmentActivity.class }) {
                // Without this reset, the second activity could pass on the height the first one
                // stored.
                DisplayUtils.getInstance().setStatusBarHeight(-1);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type);
                // Set on the unstarted activity, because a theme must be in place before setup
                // creates the window's content.
                controller.get().setTheme(android.R.style.Theme_Material_NoActionBar);
                Activity activity = controller.setup().get();
                // Runs code the activity posts during start-up before the checks read its results.
                RightToLeftTest.idle();

                assertSame(activity, BaseKit.getInstance().getContext());
                assertEquals(24, DisplayUtils.getInstance().getStatusBarHeight());
            }
        } finally {
            setStatusBar("NO_STATUS_BAR");
        }
    }

    private void setStatusBar(String behavior) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Loaded through the test class's loader, the one the sandbox runs in, so the reflected
        // class is the one in use.
        Class<?> systemUiClass = loader.loadClass("org.robolectric.shadows.SystemUi");
        Object systemUi = ReflectionHelpers.callStaticMethod(systemUiClass, "systemUiForDefaultDisplay");
        // The behavior is read by name as a static field of SystemUi and passed typed as its
        // StatusBarBehavior enum.
        ReflectionHelpers.callInstanceMethod(systemUi, "setStatusBarBehavior",
                ClassParameter.from(loader.loadClass("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUiClass, behavior)));
    }
}
