/*
 * Converts between dp and pixel sizes using the display's density, which is read once from the
 * window manager and kept in static fields shared by every caller. Each public method first calls
 * setDisplayMetrics, so the first call with a non-null context fills the cache and later calls
 * ignore their context.
 */
package net.jalsavo.man.sample.galaxys4.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayManager {

    /**
     * Stays null until a non-null context arrives; getDisplayMetrics returns null before then.
     */
    private static DisplayMetrics displayMetrics = null;
    /**
     * Defaults to 1.0, so conversions made before the cache is filled treat dp and pixels as
     * equal.
     */
    private static float density = 1.0f;

    private static void setDisplayMetrics(Context context) {
        // Runs at most once per process: after the first fill, displayMetrics is non-null and
        // later contexts are not consulted.
        if (displayMetrics == null && context != null) {
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        setDisplayMetrics(context);
        return displayMetrics;
    }

    public static float getDensity(Context context) {
        setDisplayMetrics(context);
        return density;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values, e.g. 10dp at
     * density 2.625 gives 26.25 + 0.5 = 26.75, then 26.
     */
    public static int getPixelFromDp(Context context, float dpPix) {
        return (int)(getDensity(context) * dpPix + 0.5f);
    }

    public static float getDpFromPixel(Context context, float pix) {
        return pix / getDensity(context);
    }

    /**
     * Halves the given value before scaling by density, e.g. pix 100 at density 3.0 gives 50 * 3.0
     * + 0.5 = 150.5, cast to 150.
     */
    public static int getTargetPixel(Context context, int pix) {
        return (int)((pix / 2.0f) * getDensity(context) + 0.5f);
    }
}
