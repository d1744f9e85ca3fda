/*
 * Shows a YouTube video inside a page object, with an optional caption strip below it. setObject
 * reads alpha and caption settings from the object's properties. It places the caption view at the
 * bottom of the object's rect and sizes the video view to the space above it, less an 8-unit gap.
 * createVideoView builds the video view at setup and builds it again on every resume. mAlpha is
 * applied through a zero-length animation and also decides whether relayed touches reach the
 * video.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import net.jalsavo.papyrus.basekit.BKCaptionView;
import net.jalsavo.papyrus.basekit.BKYouTubeView;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusYouTubeView extends PapyrusObjectView implements PapyrusTouchListener, BKYouTubeView.Delegate {
    // View
    private BKCaptionView mCaptionView;
    private BKYouTubeView mVideoView;
    // Attributes
    private float mAlpha = 1.0f;
    // Video
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Computes the size an object needs before any view exists. If the content size is zero by
     * zero, the image named by "filename" is used instead. With an outer caption, the caption
     * height plus an 8-unit gap is added below, so a 320×180 video with a 20-high caption needs
     * 320×208.
     */
    public static Size getObjectSize(PapyrusObjectHelper helper) {

        Size contentSize = getContentSize(helper);
        if (null == contentSize || (contentSize.width == 0.0f && contentSize.height == 0.0f)) {
            // Fall back to the size of the image.
            String frameImageName = helper.getProperty("filename");
            if (null != frameImageName) {
                contentSize = helper.getImageSize(frameImageName);
            }
        }

        if (!helper.getBooleanProperty("inner-caption")) {
            float captionHeight = helper.resolvePropertyLength("caption-height");
            // A zero caption-height means the caption and subcaption text are measured at the
            // content width instead.
            if (0 == captionHeight) {
                String captionText = helper.getProperty("caption");
                String subCaptionText = helper.getProperty("subcaption");
                captionHeight = PapyrusYouTubeView.getCaptionHeightInWidth(contentSize.width, captionText, subCaptionText, helper);
            }
            if (captionHeight > 0.0f) {
                contentSize.height += 8.0;
                contentSize.height += captionHeight;
            }
        }

        return contentSize;
    }

    // Constructor
    public PapyrusYouTubeView(Context context, net.jalsavo.papyrus.sbml.Object obj, PapyrusObjectHelper helper) {
        super(context, obj, helper);
        // The caption view must exist before setObject, because setObject configures it and then
        // creates the video view.
        initSubViews();
        setObject(helper);

        this.setBackgroundColor(Color.BLACK);
    }

    private void initSubViews() {
        Context context = this.getContext();

        mCaptionView = new BKCaptionView(context);
        // Initialize attributes
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mCaptionView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    private void setObject(PapyrusObjectHelper helper) {
        // Property
        PropMap prop = this.getObject().getProps();
        Rect rect = this.getObject().getRect();

        // Alpha
        mAlpha = prop.getFloat("alpha");
        if (0.0f == mAlpha) {
            this.setVisibility(View.INVISIBLE);
        }

        boolean innerCaption = prop.get("inner-caption").equalsIgnoreCase("yes");
        float captionHeight = 0;
        // An inner caption leaves captionHeight at 0, so the video fills the whole rect.
        if (!innerCaption) {
            int captionColor = convertStringToColor(prop.get("caption-color"), Color.BLACK);
            int subCaptionColor = convertStringToColor(prop.get("subcaption-color"), Color.BLACK);
            int backgroundColor = convertStringToColor(prop.get("caption-background-color"), Color.TRANSPARENT);
            captionHeight = prop.getFloat("caption-height");
            String captionText = prop.get("caption");
            String subCaptionText = prop.get("subcaption");
            float captionSize = prop.getFloat("caption-size");
            float subCaptionSize = prop.getFloat("subcaption-size");

            // Caption view.
            mCaptionView.setCaptionText(captionText);
            mCaptionView.setCaptionTextSize(captionSize);
            mCaptionView.setCaptionTextColor(captionColor);
            mCaptionView.setSubcaptionText(subCaptionText);
            mCaptionView.setSubcaptionTextSize(subCaptionSize);
            mCaptionView.setSubcaptionTextColor(subCaptionColor);
            mCaptionView.setBackgroundColor(backgroundColor);

            // A non-positive caption-height property falls back to the height the caption view
            // measures for its text.
            if (captionHeight <= 0.0f) {
                captionHeight = mCaptionView.getCaptionHeight();
            }

            // The caption sits at the bottom, and the added 8 reserves the gap above it: with a
            // rect 208 high and a caption 20 high, the caption starts at y 188 and the video gets
            // 208 − 28 = 180.
            if (captionHeight > 0) {
                mCaptionView.setRect(new Rect(0, rect.height - captionHeight, rect.width, rect.height));
                captionHeight += 8.0f;
            }
        }
        mVideoWidth = (int) rect.width;
        mVideoHeight = (int) (rect.height - captionHeight);

        // Create Video view
        createVideoView();
    }

    private void createVideoView() {
        // The previous video view is destroyed and detached first, so recreating on resume never
        // leaves two players.
        if (null != mVideoView) {
            mVideoView.destroy();
            this.removeView(mVideoView);
        }

        mVideoView = new BKYouTubeView(getContext());
        mVideoView.setDelegate(this);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mVideoView);
        mVideoView.layout(0, 0, mVideoWidth, mVideoHeight);
        mVideoView.setLayoutParams(new ViewGroup.LayoutParams(mVideoWidth, mVideoHeight));
        mVideoView.setVideoID(this.getObject().getProps().get("video-id"));

        // Keeps the video drawn above the caption view, which was added earlier.
        this.bringChildToFront(mVideoView);

    }

    /**
     * Acts only when the value changes. A zero-length AlphaAnimation filled before and after holds
     * the view at mAlpha; zero hides both views and any positive value shows them.
     */
    public void setObjectAlpha(float alpha) {
        if (mAlpha != alpha) {
            mAlpha = alpha;
            AlphaAnimation anim = new AlphaAnimation(mAlpha, mAlpha);
            anim.setFillAfter(true);
            anim.setFillBefore(true);
            anim.setDuration(0);
            this.startAnimation(anim);

            if (mAlpha > 0.0f) {
                mVideoView.setVisibility(View.VISIBLE);
                this.setVisibility(View.VISIBLE);
            } else {
                mVideoView.setVisibility(View.INVISIBLE);
                this.setVisibility(View.INVISIBLE);
            }
        }
    }

    public float getObjectAlpha() {
        return mAlpha;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void pause() {
        super.pause();

        // Call WebView.onPause() on the video view through reflection.
        try {
            // Calls WebView.onPause on the video view by reflection; any failure is printed and
            // ignored, so pause still completes.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mVideoView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resuming builds a new video view rather than resuming the old one, which reloads the video
     * from "video-id".
     */
    @Override
    public void resume() {
        super.resume();
        // Recreate!
        createVideoView();
    }

    @Override
    public boolean onRelayedTouchEvent(MotionEvent ev) {
        // At zero alpha touches are not forwarded to the hidden player.
        if (mAlpha == 0.0f) {
            return false;
        }

        return mVideoView.onRelayedTouchEvent(ev);
    }

    /**
     * Null or empty text gives the default; other text goes to Color.parseColor, which throws
     * IllegalArgumentException for a format it cannot parse.
     */
    private int convertStringToColor(String color, int defaultColor) {
        if (color != null && color.length() > 0) {
            return Color.parseColor(color);
        } else {
            return defaultColor;
        }
    }

    @Override
    public void onNotifyReloadProperty() {

    }

    /**
     * Delegate callback from the video view; it reapplies the current alpha with the same
     * zero-length animation that setObjectAlpha uses.
     */
    @Override
    public void onWebViewAttached() {
        AlphaAnimation anim = new AlphaAnimation(mAlpha, mAlpha);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setDuration(0);
        this.startAnimation(anim);
    }
}
