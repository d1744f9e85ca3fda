/*
 * Draws a caption with a subcaption stacked below it, each as a StaticLayout wrapped to the width
 * of mRect. Setters store the text, sizes, colors and typefaces, and sizes are given in
 * density-independent units and converted to pixels. getCaptionHeight measures the same layouts
 * that onDraw draws. The static getHeightThatFitInWidth measures text from font paints at a given
 * width without needing a view.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.sbml.Rect;

public class BKCaptionView extends View {

    private String mCaptionText = "";
    private String mSubcaptionText = "";

    private TextPaint mTextPaint = new TextPaint();
    /**
     * Must stay declared before the text-size fields, because their initializers call
     * getRealTextSize, which reads this value.
     */
    private float mDensityDpi = this.getResources().getDisplayMetrics().densityDpi;
    private Rect mRect = new Rect(0, 0, 0, 0);
    private Alignment mAlignment = Alignment.ALIGN_NORMAL;

    private Typeface mCaptionTypeface;
    private Typeface mSubcaptionTypeface;
    
    private float mCaptionTextSize = getRealTextSize(12.0f);
    private float mSubcaptionTextSize = getRealTextSize(12.0f);
    private int mCaptionColor = Color.BLACK;
    private int mSubcaptionColor = Color.BLACK;

    public BKCaptionView(Context context) {
        super(context);

        mCaptionTypeface = Typeface.SANS_SERIF;
        mSubcaptionTypeface = Typeface.SANS_SERIF;
    }

    /**
     * Both layouts use 0.9 line spacing without extra padding, as getTextLayout does; an empty
     * string adds no height, so two empty strings give 0.
     */
    public static float getHeightThatFitInWidth(float width, String caption, String subcaption, PapyrusFont captionFont, PapyrusFont subCaptionFont) {
        TextPaint paint = new TextPaint();
        paint.set(captionFont.getPaint());
        StaticLayout layout = new StaticLayout(caption,paint,(int)width,Alignment.ALIGN_NORMAL,0.9f,0.0f,false);

        // The reset clears the caption font settings before the subcaption paint is copied into
        // the same object.
        paint.reset();
        paint.set(subCaptionFont.getPaint());
        StaticLayout subLayout = new StaticLayout(subcaption,paint,(int)width,Alignment.ALIGN_NORMAL,0.9f,0.0f,false);

        int captionHeight = 0,subCaptionHeight = 0;
        if(caption.length() > 0) {
            captionHeight = layout.getHeight();
        }

        if(subcaption.length() > 0) {
            subCaptionHeight = subLayout.getHeight();
        }

        return captionHeight + subCaptionHeight;
    }

    public void setTypface(Typeface typeface) {
        if (typeface != null) {
            mSubcaptionTypeface = typeface;
            mCaptionTypeface = typeface;
            invalidate();
        }
    }

    public void setRect(Rect rect) {
        mRect = rect;
        // Lays the view out at once from x,y with the rect's width and height; that width is also
        // the wrap width for later text layouts.
        this.layout((int) rect.x, (int) rect.y, (int) (rect.x + rect.width), (int) (rect.y + rect.height));
    }

    /**
     * Returns a copy, so changing the result does not move the view.
     */
    public Rect getRect() {
        return new Rect(mRect.x, mRect.y, mRect.width, mRect.height);
    }

    public void setCaptionText(String text) {
        mCaptionText = text == null ? "" : text;
        invalidate();
    }

    public void setCaptionFont(Typeface typeface) {
        if (typeface != null) {
            mCaptionTypeface = typeface;
        }
    }

    public void setSubcaptionFont(Typeface typeface) {
        if (typeface != null) {
            mSubcaptionTypeface = typeface;
        }
    }

    /**
     * Only exact CENTER and RIGHT are recognised; any other value, including combined gravity
     * flags, gives normal alignment.
     */
    public void setGravity(int gravity) {
        if (Gravity.CENTER == gravity) {
            mAlignment = Alignment.ALIGN_CENTER;
        } else if (Gravity.RIGHT == gravity) {
            mAlignment = Alignment.ALIGN_OPPOSITE;
        } else {
            mAlignment = Alignment.ALIGN_NORMAL;
        }
    }

    public void setCaptionTextSize(float textSize) {
        // Non-positive sizes are ignored and the previous size is kept.
        if (textSize <= 0) {
            return;
        }

        mCaptionTextSize = getRealTextSize(textSize);
        invalidate();
    }

    /**
     * There is no invalidate here; the color is used the next time the view draws.
     */
    public void setCaptionTextColor(int textColor) {
        mCaptionColor = textColor;
    }

    public void setSubcaptionText(String text) {
        mSubcaptionText = text == null ? "" : text;
        invalidate();
    }

    public void setSubcaptionTextSize(float textSize) {
        if (textSize <= 0) {
            return;
        }
        mSubcaptionTextSize = getRealTextSize(textSize);
        invalidate();
    }

    public void setSubcaptionTextColor(int textColor) {
        mSubcaptionColor = textColor;
    }

    /**
     * Converts density-independent units to pixels: at 320 dpi, 12 becomes 320 × 12 / 160 = 24.
     */
    private float getRealTextSize(float textSize) {
        return ((mDensityDpi * textSize) / DisplayMetrics.DENSITY_DEFAULT);
    }

    private StaticLayout getCaptionLayout() {
        return getTextLayout(mCaptionText, mCaptionTextSize, mCaptionColor, mCaptionTypeface);
    }

    private StaticLayout getSubCaptionLayout() {
        return getTextLayout(mSubcaptionText, mSubcaptionTextSize, mSubcaptionColor, mSubcaptionTypeface);
    }

    /**
     * One paint is shared by every call, so it is reset and fully set up each time before the
     * layout wraps text at mRect.width.
     */
    private StaticLayout getTextLayout(String text, float textSize, int textColor, Typeface typeface) {
        mTextPaint.reset();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(typeface);

        return new StaticLayout(text, mTextPaint, (int) mRect.width, this.mAlignment, 0.9f,
                0.0f,
                // Get rid of the extra padding.
                false);
    }

    /**
     * Sums both layout heights and skips empty strings, so it is 0 when both strings are empty.
     */
    public float getCaptionHeight() {
        float captionHeight = 0;
        float subCaptionHeight = 0;

        if (mCaptionText.length() > 0) {
            StaticLayout layout = this.getCaptionLayout();
            captionHeight = layout.getHeight();
        }
        if (mSubcaptionText.length() > 0) {
            StaticLayout layout = this.getSubCaptionLayout();
            subCaptionHeight = layout.getHeight();
        }

        return captionHeight + subCaptionHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The caption is drawn at the top, then the canvas is shifted by its height so the
        // subcaption follows directly beneath.
        int dy = 0; // Drawing Y offset
        if (mCaptionText != null && mCaptionText.length() > 0) {
            StaticLayout captionLayout = this.getCaptionLayout();
            captionLayout.draw(canvas);
            dy += captionLayout.getHeight();
        }

        canvas.translate(0, dy);
        StaticLayout subLayout = this.getSubCaptionLayout();
        subLayout.draw(canvas);
    }
}
