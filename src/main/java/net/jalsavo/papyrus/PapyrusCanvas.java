/*
 * Draws onto an Android Canvas given through setCanvas, which must be called before any drawing
 * method. One Paint and one Rect are reused by every call, so colour, alpha, stroke width and path
 * effect left by one call stay on the paint for the next. It fills rectangles; draws text with
 * side dots, underline, overline or line-through; stretches or tiles images; and draws four-sided
 * borders with dash styles. Static helpers round floats to pixels and parse '#' colour strings.
 */
package net.jalsavo.papyrus;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Font;

public class PapyrusCanvas {

    /**
     * Indexes into the four-element arrays taken by drawBorder, in top, right, bottom, left order.
     */
    public static final int SIDE_TOP = 0;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_BOTTOM = 2;
    public static final int SIDE_LEFT = 3;

    public static final int CAP_TOP = 1;
    public static final int CAP_BOTTOM = 2;

    private Canvas mCanvas = null;
    private final Paint mPaint = new Paint();
    private final Rect mRect = new Rect();

    public PapyrusCanvas() {
        // Filtering smooths bitmaps that drawImage stretches into a rectangle of a different size.
        mPaint.setFilterBitmap(true);
    }

    public void setCanvas(Canvas canvas) {
        mCanvas = canvas;
    }

    /**
     * Each edge is rounded on its own, so adjacent rectangles share edges: x=0.4 and w=1.3 give
     * left 0 and right toInt(1.7)=2. Nothing is drawn before a canvas is set.
     */
    public void fillRect(float x, float y, float w, float h, int color) {
        if (mCanvas != null) {
            mPaint.setColor(color);
            int l = toInt(x);
            int t = toInt(y);
            int r = toInt(x + w);
            int b = toInt(y + h);
            mCanvas.drawRect(l, t, r, b, mPaint);
        }
    }

    /**
     * y is the top of the text box; adding font.ascent() gives the baseline, so ascent is a
     * positive distance here. The font's own paint gets the colour, and decoration must not be
     * null.
     */
    public void drawText(float x, float y, float width, float height, String text, float childOffsetX, float childOffsetY, Font font, int color, String decoration) {
        Paint paint = ((PapyrusFont) font).getPaint();
        paint.setColor(color);
        mCanvas.drawText(text, x + childOffsetX, y + childOffsetY + font.ascent(), paint);

        if (decoration.length() > 0) {
            // Decorations are separated by single whitespace characters, and each component is
            // handled on its own.
            String[] components = decoration.split("\\s");
            for (int i = 0; i < components.length; i++) {
                String component = components[i];
                if (component.equals("sidedot") || component.equals("side-dot")) {
                    float xx = x;
                    // Side dots go one pixel below the descent line (the baseline minus the
                    // negative descent), one under each character and centred on its width.
                    float yy = y + font.ascent() - font.descent() + 1;
                    float widthOfDot = font.measureText(".");

                    for (int j = 0; j < text.length(); j++) {
                        float widthOfInTxt = font.measureText(text.substring(j, j + 1));
                        mCanvas.drawText(".", xx + (widthOfInTxt - widthOfDot) / 2, yy, paint);
                        xx += widthOfInTxt;
                    }
                } else if (component.startsWith("underline") || component.startsWith("overline") || component.startsWith("line-through")) {
                    // The default thickness is a tenth of the line's height, at least 1: ascent 18
                    // and descent -4 give 22/10, so 2.
                    float thickness = Math.max(1, (int) ((font.ascent() - font.descent()) / 10.0f));
                    int lineColor = color;

                    // length of the "underline", "overline" or "line-through" prefix
                    int index;
                    if (component.charAt(0) == 'u')
                        index = 9;
                    else if (component.charAt(0) == 'o')
                        index = 8;
                    else
                        index = 12;

                    if (component.length() > index && component.charAt(index) == '-') {
                        String[] strings = component.substring(index + 1).split("-");

                        for (int j = 0; j < strings.length; j++) {
                            String s = strings[j];

                            if (s.charAt(0) == '#') {
                                lineColor = parseColor(s);
                            } else if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                                if (s.endsWith("em")) {
                                    thickness = Float.parseFloat(s.substring(0, s.length() - 2));
                                    thickness *= font.lineHeight();
                                } else {
                                    thickness = Float.parseFloat(s);
                                }
                            }
                        }
                    }

                    // Rounded to whole pixels, so 2.4 becomes 2 and 2.5 becomes 3.
                    thickness = (int) (0.5f + thickness);

                    float lineOffset = 0;
                    // Underlines sit at the bottom of the box, line-through (the only option
                    // starting with 'l') in its middle, and overlines at its top.
                    if (component.charAt(0) == 'u')
                        lineOffset = height;
                    else if (component.charAt(0) == 'l')
                        lineOffset = height / 2.0f;
                    else
                        lineOffset = 0;

                    // The stripe is centred on the chosen line and its top is truncated to an
                    // integer pixel.
                    fillRect(x, (int) (y + lineOffset - thickness / 2), width, thickness, lineColor);
                }
            }
        }
    }

    /**
     * "pattern" tiles the image over the rectangle; every other fill mode stretches the scaled
     * bitmap into it. Alpha is reset first because the shared paint may carry another value.
     */
    public void drawImage(float x, float y, float w, float h, PapyrusImage image, String fillMode) {
        int l = toInt(x);
        int t = toInt(y);
        int r = toInt(x + w);
        int b = toInt(y + h);
        mPaint.setAlpha(255);
        if (fillMode.equals("pattern")) {
            BitmapDrawable bitmapDrawable;
            // At scale 1 the image's own drawable is tiled; otherwise a new drawable wraps the
            // scaled bitmap so the tiles use the scaled size.
            if (image.getScale() == 1.0f)
                bitmapDrawable = image.getBitmapDrawable();
            else {
                Resources res = BaseKit.getInstance().getContext().getResources();
                bitmapDrawable = new BitmapDrawable(res, image.getScaledBitmap());
            }
            bitmapDrawable.setBounds(l, t, r, b);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bitmapDrawable.draw(mCanvas);
        } else {
            mRect.left = l;
            mRect.top = t;
            mRect.right = r;
            mRect.bottom = b;
            mCanvas.drawBitmap(image.getScaledBitmap(), null, mRect, mPaint);
        }
    }

    /**
     * Each side is stroked along the middle of its width so the stroke stays inside the box: t=10
     * with a top width of 4 draws at y=12, covering 10 to 14. Left and right lines run only
     * between the middles of the top and bottom strokes, and sides of zero or negative width are
     * skipped.
     */
    public void drawBorder(float x, float y, float w, float h, float[] lineWidth, int[] lineColor, String[] lineStyle) {
        // These checks run only when assertions are enabled; the arrays are indexed by the SIDE_
        // constants.
        assert(lineWidth != null && lineWidth.length == 4);
        assert(lineColor != null && lineColor.length == 4);
        assert(lineStyle != null && lineStyle.length == 4);

        float x1, y1;
        float x2, y2;
        int side;

        int l = toInt(x);
        int t = toInt(y);
        int r = toInt(x + w);
        int b = toInt(y + h);

        for (side = 0; side < 4; side++) {
            if (lineWidth[side] <= 0)
                continue;

            switch (side) {
            case SIDE_TOP:
                x1 = l;
                x2 = r;
                y2 = y1 = t + lineWidth[side] / 2.0f;
                break;
            case SIDE_BOTTOM:
                x1 = l;
                x2 = r;
                y2 = y1 = b - lineWidth[side] / 2.0f;
                break;
            case SIDE_LEFT:
                x1 = x2 = l + lineWidth[side] / 2.0f;
                y1 = t + lineWidth[SIDE_TOP] / 2.0f;
                y2 = b - lineWidth[SIDE_BOTTOM] / 2.0f;
                break;
            default:
                assert(side == SIDE_RIGHT);
                x1 = x2 = r - lineWidth[side] / 2.0f;
                y1 = t + lineWidth[SIDE_TOP] / 2.0f;
                y2 = b - lineWidth[SIDE_BOTTOM] / 2.0f;
                break;
            }

            mPaint.setColor(lineColor[side]);
            mPaint.setStrokeWidth(lineWidth[side]);
            mPaint.setStrokeJoin(Paint.Join.MITER);
            setLineStyle(lineStyle[side]);
            mCanvas.drawLine(x1, y1, x2, y2, mPaint);
        }
    }

    /**
     * Named styles map to fixed on/off patterns, and "dash-5-3" gives {5, 3}. Every other style,
     * an unparsable number or an odd count such as "dash-5" clears the effect, giving a solid
     * line.
     */
    private void setLineStyle(String style) {
        float[] intervals = null;
        if (style.equals("stitch")) {
            intervals = new float[] { 6, 2, 2, 4 };
        } else if (style.equals("dashed")) {
            intervals = new float[] { 4, 4 };
        } else if (style.equals("dotted")) {
            intervals = new float[] { 2, 2 };
        } else if (style.startsWith("dash-")) {
            String[] components = style.substring(5).split("-");
            try {
                intervals = new float[components.length];
                for(int i = 0; i < components.length; i++)
                    intervals[i] = Float.parseFloat(components[i]);
            } catch (NumberFormatException e) {
                intervals = null;
            }
            // DashPathEffect needs an even number of intervals
            if (intervals != null && intervals.length % 2 != 0)
                intervals = null;
        }

        if (intervals != null)
            mPaint.setPathEffect(new DashPathEffect(intervals, 0));
        else
            mPaint.setPathEffect(null);
    }

    /**
     * Rounds half up for non-negative values, so 2.5 gives 3; for negatives the cast truncates
     * toward zero, so -0.7 gives 0.
     */
    public static int toInt(float x) {
        return (int) (0.5f + x);
    }

    public static RectF toRectF(float left, float top, float width, float height) {
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Digits give 0 to 9 and letters give 10 plus their distance from 'a' or 'A', so 'f' is 15;
     * characters that are neither give 0.
     */
    private static int chrToHex(char chr) {
        int hex = 0;
        if (chr >= '0' && chr <= '9')
            hex = chr - '0';
        else if (chr >= 'a' && chr <= 'z')
            hex = chr + 10 - 'a';
        else if (chr >= 'A' && chr <= 'Z')
            hex = chr + 10 - 'A';
        return hex;
    }

    /**
     * Reads two characters from pos as one byte, so "ff" gives 255.
     */
    private static int strToHex(String str, int pos) {
        assert(pos >= 0);
        assert(str.length() >= pos + 2);
        return chrToHex(str.charAt(pos)) * 16 + chrToHex(str.charAt(pos + 1));
    }

    /**
     * Accepts #rrggbb, #rrggbbaa with alpha last, #rgb and #rgba, where each short digit is
     * multiplied by 17. Example: "#f80" gives r=255, g=136, b=0, so 0xffff8800. Any other length,
     * or no leading '#', yields opaque black.
     */
    public static int parseColor(String str) {
        int a = 0xff;
        int r = 0;
        int g = 0;
        int b = 0;
        if (str.charAt(0) == '#') {
            if (str.length() == 9) {
                r = strToHex(str, 1);
                g = strToHex(str, 3);
                b = strToHex(str, 5);
                a = strToHex(str, 7);
            } else if (str.length() == 7) {
                r = strToHex(str, 1);
                g = strToHex(str, 3);
                b = strToHex(str, 5);
            } else if (str.length() == 5) {
                r = chrToHex(str.charAt(1)) * 17;
                g = chrToHex(str.charAt(2)) * 17;
                b = chrToHex(str.charAt(3)) * 17;
                a = chrToHex(str.charAt(4)) * 17;
            } else if (str.length() == 4) {
                r = chrToHex(str.charAt(1)) * 17;
                g = chrToHex(str.charAt(2)) * 17;
                b = chrToHex(str.charAt(3)) * 17;
            }
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
