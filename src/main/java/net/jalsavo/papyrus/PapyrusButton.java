/*
 * Draws a tappable button for an sbml object and reports presses on it. The constructor builds the
 * text paint and a touch rectangle 10 px larger than the object on every side, then reads the
 * object's properties into that paint and into a state-list background. onDraw picks a background
 * from the enabled flag and mIsFocus, then draws the label. Touch events relayed through
 * onRelayedTouchEvent set and clear mIsFocus, and a release inside the rectangle on an enabled
 * button calls onClick. release detaches and drops the two background drawables, and the static
 * getObjectSize sizes the button from its content or its image.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;

import net.jalsavo.papyrus.basekit.CommonUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressLint("ViewConstructor")
public class PapyrusButton extends PapyrusObjectView implements Drawable.Callback, PapyrusTouchListener {

    /**
     * These state sets are used both to build the StateListDrawable and to select its entry in
     * onDraw; the negated attribute in STATE_DEFAULT matches any state that is not focused.
     */
    protected final int[] STATE_FOCUSED           = new int[]  { android.R.attr.state_focused  };
    protected final int[] STATE_DEFAULT           = new int[]  { -android.R.attr.state_focused };
    protected final int[] STATE_SELECTED          = new int[]  { android.R.attr.state_selected };

    /**
     * Used only while the view is enabled; onDraw switches it between the focused and default
     * states on every draw.
     */
    protected StateListDrawable mBackgroundDrawable = null;
    /**
     * Drawn when the button is disabled and no disable-image was given; it is either a half-alpha
     * copy of the up image or a transparent colour.
     */
    protected Drawable mDimDrawable              = null;

    private Paint  mTextPaint = null;
    private String mLabelText = null;

    private String type;

    /**
     * Set when a press starts inside mFocusRect and cleared on cancel, release or a move outside
     * it; onDraw reads it to show the pressed image.
     */
    protected boolean mIsFocus = false;
    /**
     * Hit area compared against event coordinates in handleTouchEvent; it is fixed at construction
     * from the object's rect.
     */
    private RectF mFocusRect;
    
    /**
     * Loaded from "disable-image"; when present, onDraw prefers it over mDimDrawable for a
     * disabled button.
     */
    protected Drawable bgDisabled;

    public PapyrusButton(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
        super(context, object, objectHelper);

        // Without this call the view could be flagged as not drawing itself, and onDraw would not
        // run.
        setWillNotDraw(false);

        // 텍스트 그리기 위한 설정.
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);

        mLabelText = "";

        // 터치하기 위한 영역, 터치반응하는 영역을 좀 크게 잡는다.
        final float touchGap = 10.0f;

        Rect objectRect = getObject().getRect();
        mFocusRect = new RectF();
        // Example: an object at x=100 with width 50 gives left 90 and right 90+50+20=160, so the
        // hit area reaches 10 px past each edge.
        mFocusRect.left   = objectRect.x     - touchGap;
        mFocusRect.right  = mFocusRect.left  + objectRect.width + touchGap*2.0f;
        mFocusRect.top    = objectRect.y     - touchGap;
        mFocusRect.bottom = mFocusRect.top   + objectRect.height + touchGap*2.0f;

        // Must run after mTextPaint is created, because it sets colour, font and alignment on that
        // paint.
        setObjectProperty();
    }

    /**
     * Returns the content size when either dimension is non-zero; otherwise it scales the "image"
     * property's intrinsic size and writes the result into the same Size object.
     */
    public static Size getObjectSize(PapyrusObjectHelper helper) {
        Size size = getContentSize(helper);
        if (size.width != 0.0f || size.height != 0.0f) {
            return size;
        }

        // image = url;
        String url = helper.getProperty("image");
        Size intrinsicSize = helper.getImageSize(url);

        // size = intrinsic-size * content-ratio;
        float zoomFactor = helper.getFloatProperty("content-ratio");
        // A zero ratio is replaced by one derived from the "width" property: width 200 over an
        // image 400 wide gives 0.5; with actual-mode set and width 500 over 400, the ratio stays 1
        // so the image is never enlarged. Without a positive width or image width it falls back to
        // 1.
        if (zoomFactor == 0.0) {
            float targetWidth = helper.resolvePropertyLength("width");
            boolean actualMode = helper.getBooleanProperty("actual-mode");
            if (targetWidth > 0.0f && intrinsicSize.width > 0.0f) {
                if (actualMode && targetWidth > intrinsicSize.width) {
                    zoomFactor = 1.0f;
                }
                else {
                    zoomFactor = targetWidth / intrinsicSize.width;
                }
            }
            else {
                zoomFactor = 1.0f;
            }
        }
        // Example: a 400x300 image with ratio 0.5 yields 200x150.
        size.width = intrinsicSize.width * zoomFactor;
        size.height = intrinsicSize.height * zoomFactor;
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        net.jalsavo.papyrus.sbml.Rect sbmlRect = getObject().getRect();

        // The measure specs are ignored; the view always takes the object's rect size, with
        // fractions truncated.
        setMeasuredDimension((int)sbmlRect.width, (int)sbmlRect.height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        net.jalsavo.papyrus.sbml.Rect displayRect = getObject().getRect();
        Drawable background = null;

        // A disabled button uses the disable image, then the dim image, and draws no background if
        // neither exists.
        if(!isEnabled()){
            if(bgDisabled != null){
                background = bgDisabled;
            }else{
                if (mDimDrawable == null) {
                    background = null;
                } else {
                    background = mDimDrawable;
                }
            }
        }else{
            if( mBackgroundDrawable != null ) {
                if (mIsFocus) {
                    mBackgroundDrawable.setState(STATE_FOCUSED);
                } else {
                    mBackgroundDrawable.setState(STATE_DEFAULT);
                }
                background = mBackgroundDrawable;
            }
        }

        if(background != null){
            // Bounds are reset on every draw so the drawable always fills the object's rect from
            // the view's origin.
            background.setBounds(0, 0, (int)displayRect.width,(int) displayRect.height);
            background.draw(canvas);
        }

        if(mLabelText != null && mLabelText.length() > 0) {
            // Text is drawn from the edge or the centre that its alignment names; the baseline is
            // moved down by half of (text size minus descent) so the glyphs sit roughly vertically
            // centred.
            Paint.Align align = mTextPaint.getTextAlign();
            // Example: with width 120 and height 40 under CENTER alignment, text size 20 and
            // descent 5, the text is anchored at x=60 with its baseline at 20+7.5=27.5.
            canvas.drawText(mLabelText,
                            displayRect.width*(align == Paint.Align.LEFT ? 0.0f : align == Paint.Align.RIGHT ? 1.0f : 0.5f),
                            displayRect.height*0.5f + (mTextPaint.getTextSize() - mTextPaint.descent()) * 0.5f,
                            mTextPaint);
        }
    }
    
    /**
     * A null or empty label makes onDraw skip the text entirely.
     */
    public void setLabel(String label){
    	mLabelText = label;
    	invalidate();
    }

    /**
     * Reads every property once; getDataFromProp turns missing keys into "", so each check below
     * treats absent and empty alike.
     */
    private void setObjectProperty() {
        net.jalsavo.papyrus.sbml.PropMap propMap = getObject().getProps();

        type = getDataFromProp(propMap, "type");

        // Text Color
        String textColor = getDataFromProp( propMap, "text-color");
        if(textColor != null && textColor.length() > 0) {
            // #붙어 있기에 제거한다.
            String convTextColor = textColor.replace("#","");

            // With six or fewer hex digits, 0xff000000 is added to the parsed value so the colour
            // is fully opaque; longer strings keep the alpha they give.
            int colorText = 0xff000000 * (convTextColor.length() <= 6 ? 1 : 0) + CommonUtils.hexStrToInt(convTextColor, 0xffffffff);
            mTextPaint.setColor(colorText);
        }


        // Text Shadow Color
        String textShadowColor = getDataFromProp( propMap, "shadow-color");
        if(textShadowColor != null && textShadowColor.length() > 0) {
            // #붙어 있기에 제거한다.
            String convTextColor = textShadowColor.replace("#","");

            int colorTextShadow = 0xff000000 * (convTextColor.length() <= 6 ? 1 : 0) + CommonUtils.hexStrToInt(convTextColor, 0xff000000);
            // The shadow always has a blur radius of 3 and an offset of 1 right and 2 down; only
            // its colour comes from the property.
            mTextPaint.setShadowLayer(3.0f, 1.0f, 2.0f, colorTextShadow);
        }

        String familyName = getDataFromProp( propMap, "font-family");
        // With a font family, the size (default 1.0) and weight go to the font factory, and the
        // resulting paint's typeface and size are copied; without one, the current paint size is
        // the default and only bold or normal is chosen.
        if(familyName != null && familyName.length() > 0 ) {
            float fontSize = CommonUtils.strToFloat(propMap.get("font-size"), 1.0f);
            String weight = getDataFromProp( propMap, "font-weight");

            int fontWeight = Font.WEIGHT_NORMAL;
            if(weight != null && weight.equalsIgnoreCase("bold")) {
                fontWeight = Font.WEIGHT_BOLD;
            }

            // The cast requires the factory to return a PapyrusFont; a null result leaves the
            // paint's typeface and size unchanged.
            PapyrusFont font = (PapyrusFont)mFontFactory.createFont(familyName, fontSize, fontWeight, 0, false);

            if(font != null) {
                mTextPaint.setTypeface(font.getPaint().getTypeface());
                mTextPaint.setTextSize(font.getPaint().getTextSize());
            }
        }
        else {
            float fontSize = CommonUtils.strToFloat(propMap.get("font-size"), mTextPaint.getTextSize());
            mTextPaint.setTextSize(fontSize);

            String weight = getDataFromProp( propMap, "font-weight");
            mTextPaint.setTypeface((weight != null && weight.equalsIgnoreCase("bold")) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }


        // Label
        mLabelText = getDataFromProp(propMap, "label");

        // Text Align
        String align = getDataFromProp(propMap, "text-align");

        // Any value other than "left" or "right" in any letter case, including an empty one,
        // leaves the text centred.
        Paint.Align textAlign = Paint.Align.CENTER;
        if(align != null && align.length() > 0) {
            if(align.equalsIgnoreCase("left")) {
                textAlign = Paint.Align.LEFT;
            }
            else if(align.equalsIgnoreCase("right")) {
                textAlign = Paint.Align.RIGHT;
            }
        }
        mTextPaint.setTextAlign(textAlign);

        // 이미지 상태에 따른 버튼 처리
        try {
            Drawable upDrawable = null;
            Drawable downDrawable = null;
            StateListDrawable drawables;

            String fileNameUpDrawable = getDataFromProp(propMap, "image");
            if(fileNameUpDrawable.length() > 0)
                upDrawable = loadDrawable(fileNameUpDrawable);

            String fileNameDownDrawable = getDataFromProp(propMap, "highlight-image");
            if(fileNameDownDrawable.length() > 0)
                downDrawable = loadDrawable(fileNameDownDrawable);

            String fileNameDisabledDrawable = getDataFromProp(propMap, "disable-image");
            if(fileNameDisabledDrawable.length() > 0)
                bgDisabled = loadDrawable(fileNameDisabledDrawable);

            // With a missing up image, a transparent drawable serves as both the up and the dim
            // image; otherwise the dim image is the up bitmap redrawn at alpha 126, about half
            // opacity. A missing highlight image falls back to the dim one.
            if (downDrawable != null || upDrawable != null ) {
                if (upDrawable == null) {
                    upDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                    mDimDrawable = upDrawable;
                } else {
                    // The cast relies on the loader returning a BitmapDrawable; anything else
                    // throws and is caught below.
                    Bitmap upBMP = ((BitmapDrawable) upDrawable).getBitmap();

                    Bitmap dimBMP = Bitmap.createBitmap(upBMP.getWidth(), upBMP.getHeight(), Bitmap.Config.ARGB_8888 );
                    Canvas canvas = new Canvas(dimBMP);
                    Paint paint = new Paint();
                    paint.setAlpha(126);
                    canvas.drawBitmap(upBMP, 0, 0, paint);
                    mDimDrawable = new BitmapDrawable(getResources(), dimBMP);
                }

                if (downDrawable == null) {
                    downDrawable = mDimDrawable;
                }

                // onDraw only ever sets the focused or the default state, which select the
                // highlight and the up image respectively.
                drawables = new StateListDrawable();
                drawables.addState(STATE_DEFAULT,  upDrawable);
                drawables.addState(STATE_SELECTED, downDrawable);
                drawables.addState(STATE_FOCUSED,  downDrawable);
            } else {
                // 시스템에서 제공하고 있는 기본 버튼 그림
                drawables = (StateListDrawable)getResources().getDrawable(android.R.drawable.btn_default);
            }

            mBackgroundDrawable = drawables;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets subclasses supply their own backgrounds after construction; release later detaches
     * whatever is stored here.
     */
    protected void setDrawables(StateListDrawable drawables, Drawable dimDrawable) {
        mBackgroundDrawable = drawables;
        mDimDrawable = dimDrawable;
    }

    /**
     * Returns null when the resource loader finds no image, which the callers treat as "no image
     * given".
     */
    private Drawable loadDrawable(String fileName) {
        PapyrusImage image = mResourceLoader.loadImage(fileName);
        return (image == null) ? null : image.getBitmapDrawable();
    }

    private String getDataFromProp(net.jalsavo.papyrus.sbml.PropMap propMap, String key) {
        String data = propMap.get(key);
        return data == null ? "" : data;
    }

    /**
     * Properties are read only in the constructor, so a reload leaves this button unchanged.
     */
    @Override
    public void onNotifyReloadProperty() {
    }
 
    /**
     * Returns true for every event while a press is being tracked, and false otherwise, so events
     * outside a tracked press are left to other handlers.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        int action = event.getAction();

        boolean result=false;
        final float touchPointX = event.getX();
        final float touchPointY = event.getY();

        // A press starts tracking only when ACTION_DOWN lands inside the enlarged rectangle; later
        // actions cannot start it.
        if( action == MotionEvent.ACTION_DOWN && mFocusRect.contains(touchPointX, touchPointY) ) {
            mIsFocus = true;
        }

        if(mIsFocus) {
            result=true;
            switch(action) {
                case MotionEvent.ACTION_CANCEL:
                    mIsFocus = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_DOWN:
                    invalidate(); // 최초 터치 시 다시 그린다.
                    break;
                case MotionEvent.ACTION_UP:
                    boolean isEnable = isEnabled();
                    if( mFocusRect.contains(touchPointX, touchPointY) && isEnabled()){
                        onClick();
                    }
                    mIsFocus = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sliding out of the rectangle ends tracking, so a later release is not
                    // reported and no click fires.
                    if( !mFocusRect.contains(touchPointX, touchPointY) ){
                        mIsFocus = false;
                        invalidate();
                    }
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onRelayedTouchEvent(MotionEvent ev) {
        return handleTouchEvent(ev);
    }

    /**
     * Passes this view and its object to the event listener; subclasses can override it to change
     * what a click does.
     */
    protected void onClick() {
        mObjectEventListener.setAction(this, getObject());
    }

    @Override
    public void release() {
        // Callbacks are cleared before the references are dropped so the drawables no longer refer
        // back to a view.
        if (mBackgroundDrawable != null)
            mBackgroundDrawable.setCallback(null);
        
        if (mDimDrawable != null)
        	mDimDrawable.setCallback(null);

        mBackgroundDrawable = null;
        mDimDrawable = null;
    }

    public String getType() {
        return type;
    }
}
