/*
 * Wraps a bitmap drawable with a scale factor, reports its size divided by that scale, and builds
 * a resized bitmap on first request and caches it. The nested Suffix class describes a display as
 * five one-character codes for screen size, aspect ratio, orientation, page-side count and
 * density. These codes are either derived from DisplayMetrics or passed in directly.
 * isValidImageName checks how a file name is laid out around its last dot, '@' and '-'.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

public class PapyrusImage {

    private BitmapDrawable mDrawable = null;
    private final float mScale;
    private Bitmap mScaledBitmap = null;

    public PapyrusImage(BitmapDrawable drawable, float scale) {

        mDrawable = drawable;
        mScale = scale;

    }

    /**
     * Divides by the scale and rounds half up: a 301-pixel bitmap at scale 2.0 gives 150.5 + 0.5,
     * which is truncated to 151.
     */
    public int getWidth() {

        return (int)(getBitmap().getWidth() / mScale + 0.5);

    }

    public int getHeight() {

        return (int)(getBitmap().getHeight() / mScale + 0.5);

    }

    public Bitmap getBitmap() {

        return mDrawable.getBitmap();

    }

    public BitmapDrawable getBitmapDrawable() {

        return mDrawable;

    }

    public float getScale() {

        return mScale;

    }

    /**
     * The scaled copy is created once from getWidth and getHeight and then reused, and mScale is
     * final, so the cached copy always matches the reported size.
     */
    public Bitmap getScaledBitmap() {

        if ( mScaledBitmap == null )
            mScaledBitmap = Bitmap.createScaledBitmap(getBitmap(), getWidth(), getHeight(), true);
        return mScaledBitmap;

    }

    public static class Suffix {

        public final char screenSize;

        public final static char SCREEN_SIZE_UNIVERSAL = 'u';
        public final static char SCREEN_SIZE_PHONE = 'f';
        public final static char SCREEN_SIZE_TABLET = 'p';

        public final char aspectRatio;

        public final static char ASPECT_RATIO_UNIVERSAL = 'u';
        public final static char ASPECT_RATIO_16_9 = 'h';
        public final static char ASPECT_RATIO_5_3 = 'w';
        public final static char ASPECT_RATIO_3_2 = 'v';
        public final static char ASPECT_RATIO_4_3 = 'x';

        public final char orientation;

        public final static char ORIENTATION_UNIVERSAL = 'u';
        public final static char ORIENTATION_PORTRAIT = 'p';
        public final static char ORIENTATION_LANDSCAPE = 'l';

        public final char pageSideCount;

        public final static char PAGE_SIDE_COUNT_UNIVERSAL = '0';
        public final static char PAGE_SIDE_COUNT_1 = '1';
        public final static char PAGE_SIDE_COUNT_2 = '2';

        public final char displayDensity;

        public final static char DISPLAY_DENSITY_UNDEFINED = '\0';
        public final static char DISPLAY_DENSITY_LDPI = 'l';
        public final static char DISPLAY_DENSITY_MDPI = 'm';
        public final static char DISPLAY_DENSITY_HDPI = 'h';
        public final static char DISPLAY_DENSITY_XHDPI = 'x';
        public final static char DISPLAY_DENSITY_UHDPI = 'u';

        /**
         * Gives the diagonal in inches from pixel counts over the per-axis dpi. For example, 1080
         * x 1920 at 440 dpi gives about 2.45 by 4.36 inches, a diagonal near 5.0.
         */
        public static double calcScreenSize(DisplayMetrics dispMetrics) {

            double widthInch = dispMetrics.widthPixels / dispMetrics.xdpi;
            double heightInch = dispMetrics.heightPixels / dispMetrics.ydpi;
            return Math.sqrt(Math.pow(widthInch, 2.0) + Math.pow(heightInch, 2.0));

        }

        public static char calcScreenSizeChar(DisplayMetrics dispMetrics) {

            // Never happen.
            char screenSize = Suffix.SCREEN_SIZE_UNIVERSAL;
            double screenSizeDouble = calcScreenSize(dispMetrics);
            // Diagonals up to 6.0 inches count as phone and larger ones as tablet, so the result
            // is one of those two codes.
            if ( screenSizeDouble <= 6.0)
                screenSize = Suffix.SCREEN_SIZE_PHONE;
            else
                screenSize = Suffix.SCREEN_SIZE_TABLET;
            return screenSize;

        }

        public static double calcAspectRatio(DisplayMetrics dispMetrics) {

            return (double)dispMetrics.widthPixels / dispMetrics.heightPixels;

        }

        /**
         * Picks the known ratio nearest to width over height. The table holds only values below 1.
         * For example, 720 x 1280 gives 0.5625, exactly 9/16, so 'h' is chosen and the loop stops
         * early. A screen wider than tall lands on the closest entry, 3/4.
         */
        public static char calcAspectRatioChar(DisplayMetrics dispMetrics) {

            final char knownAspectRatioChars[] = {
                    ASPECT_RATIO_16_9, ASPECT_RATIO_5_3, ASPECT_RATIO_3_2, ASPECT_RATIO_4_3
            };

            final double knownAspectRatios[] = {
                    (double)9 / 16, (double)3 / 5, (double)2 / 3, (double)3 / 4
            };

            double deviceAspectRatio = calcAspectRatio(dispMetrics);
            double aspectRatioMinDiff = Double.MAX_VALUE;
            char aspectRatio = '\0';
            double diff;
            for( int i = 0; i < knownAspectRatios.length; i++ ) {

                diff = Math.abs(deviceAspectRatio - knownAspectRatios[i]);
                // The strict comparison keeps the earlier table entry when two ratios are equally
                // close.
                if ( aspectRatioMinDiff > diff ) {

                    aspectRatioMinDiff = diff;
                    aspectRatio = knownAspectRatioChars[i];
                    if ( diff == 0 )
                        break;

                }

            }

            assert aspectRatio != 0;
            return aspectRatio;

        }

        public Suffix(DisplayMetrics dispMetrics) {

            this(dispMetrics, ORIENTATION_PORTRAIT, PAGE_SIDE_COUNT_1);

        }

        public Suffix(DisplayMetrics dispMetrics, char orientation, char pageSideCount) {

            screenSize = calcScreenSizeChar(dispMetrics);
            aspectRatio = calcAspectRatioChar(dispMetrics);
            this.orientation = orientation;
            this.pageSideCount = pageSideCount;
            // Each threshold is an upper bound, so a densityDpi goes to the first bucket it does
            // not exceed, and anything above extra-high becomes 'u'.
            if ( dispMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
                displayDensity = DISPLAY_DENSITY_LDPI;
            else if (dispMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
                displayDensity = DISPLAY_DENSITY_MDPI;
            else if (dispMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
                displayDensity = DISPLAY_DENSITY_HDPI;
            else if (dispMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
                displayDensity = DISPLAY_DENSITY_XHDPI;
            else
                displayDensity = DISPLAY_DENSITY_UHDPI;

        }

        public Suffix(char screenSize, char aspectRatio, char orientation, char pageSideCount, char displayDensity) {

            this.screenSize = screenSize;
            this.aspectRatio = aspectRatio;
            this.orientation = orientation;
            this.pageSideCount = pageSideCount;
            // Only undefined, 'm', 'h', 'x' and 'u' are kept; any other char, including the 'l' of
            // DISPLAY_DENSITY_LDPI, is stored as undefined.
            switch (displayDensity) {

                case DISPLAY_DENSITY_UNDEFINED:
                case DISPLAY_DENSITY_MDPI:
                case DISPLAY_DENSITY_HDPI:
                case DISPLAY_DENSITY_XHDPI:
                case DISPLAY_DENSITY_UHDPI: {

                    this.displayDensity = displayDensity;

                } break;

                default: {

                    this.displayDensity = DISPLAY_DENSITY_UNDEFINED;

                } break;

            }

        }

    }

    public static boolean isValidImageName(String fileName) {

        boolean valid = false;

        int dotPos = fileName.lastIndexOf('.');
        if ( dotPos >= 0 && dotPos < fileName.length() - 1 ) {

            int atPos = fileName.lastIndexOf('@');
            if ( atPos < 0 ) {

                if ( fileName.length() >= 3 ) {

                    int dashPos = fileName.lastIndexOf('-');
                    if ( dashPos < 0 || dashPos == dotPos - 5 )
                        valid = true;

                } // if

            } else {

                if ( dotPos == atPos + 2 && fileName.length() >= 5 ) {

                    int dashPos = fileName.lastIndexOf('-');
                    if ( dashPos < 0 || dashPos == atPos - 5 )
                        valid = true;

                }

            } // if-else

        } // if

        return valid;

    }

} // PapyrusImage class
