/*
 * Draws one line of text inside a view sized exactly to its markup object's rect. The constructor
 * sets white, antialiased, centered defaults, then setObjectProperty overrides color, shadow,
 * typeface, size and alignment from the object's props. onDraw uses the resulting paint and the
 * stored text. The static getObjectSize measures the same "text" with a font from the helper,
 * without needing a view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import net.jalsavo.papyrus.basekit.CommonUtils;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusLabel extends PapyrusObjectView {
	
	private String mLabelText;
	private Paint mTextPaint;
	
	/**
	 * Returns a zero size when the text is empty or when no font or paint is available. Otherwise
	 * it returns the tight bounds of the glyphs, which can be smaller than the full line height.
	 */
	static public Size getObjectSize(PapyrusObjectHelper objHelper)
	{
		String aText = objHelper.getProperty("text");
		if ( aText == null || aText.length() == 0 ) {
			return new Size(0.0f, 0.0f);
		}
		
		PapyrusFont papFont = objHelper.getFont(new String[] { objHelper.getProperty("font-family"),
												objHelper.getProperty("font-size") });
		if ( papFont == null) {
			return new Size(0.0f, 0.0f);
		}
		
		Paint textPaint = papFont.getPaint();
		if ( textPaint == null ) {
			return new Size(0.0f, 0.0f);
		}
		
		Rect bounds = new Rect();
		textPaint.getTextBounds(aText, 0, aText.length(), bounds);
		return new Size(bounds.width(), bounds.height());
	}
	
	public PapyrusLabel(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objHelper) {
		super(context, object, objHelper);
		
		setWillNotDraw(false);

	    mTextPaint = new Paint();
	    mTextPaint.setARGB(255, 255, 255, 255);
	    mTextPaint.setAntiAlias(true);
	    mTextPaint.setDither(true);
	    mTextPaint.setTextAlign(Paint.Align.CENTER);
	
		setObjectProperty();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 크기는 항상 객체의 Rect 크기로 지정한다.
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
        setMeasuredDimension((int)rect.width, (int)rect.height);
	}
	/**
	 * Missing keys come back as an empty string, never null.
	 */
	private String  getDataFromProp(PropMap map, String key)
	{
		String data =  map.get(key);
		if ( data == null )
			data = "";
		
		return data;
	}
	private void setObjectProperty() {

		PropMap propMap = getObject().getProps();			
		String textColor = getDataFromProp(propMap, "text-color");
		if ( textColor != null && textColor.length() > 0 ) {
        	textColor = textColor.replace("#", "");
        	// With six or fewer hex digits an opaque alpha of 0xFF000000 is added, so "#FF8800"
        	// becomes 0xFFFF8800; eight digits carry their own alpha.
        	int colorText = (textColor.length() <= 6) ? 0xFF000000 : 0x00;
            colorText += CommonUtils.hexStrToInt(textColor, 0xFFFFFFFF);
		    mTextPaint.setColor(colorText);
		}
		
		String textShadowColor = getDataFromProp(propMap, "shadow-color");
		if ( textShadowColor != null && textShadowColor.length() > 0 ) {
			textShadowColor = textShadowColor.replace("#", "");
	    	int colorTextShadow = (textShadowColor.length() <= 6) ? 0xFF000000 : 0x00;
	    	colorTextShadow += CommonUtils.hexStrToInt(textShadowColor, 0xFF000000);
	    	// The shadow is blurred over a radius of 3 and offset 1 to the right and 2 down.
	    	mTextPaint.setShadowLayer(3.0f, 1.0f, 2.0f, colorTextShadow);
		}
		
		String fontFamily = getDataFromProp(propMap, "font-family");
		if ( fontFamily != null && fontFamily.length() > 0 ) {

			float fontSize = CommonUtils.strToFloat(propMap.get("font-size"), 1.0f);
			String bold = getDataFromProp(propMap,"font-weight");
			int weight = Font.WEIGHT_NORMAL;
        	if ( bold != null && bold.equalsIgnoreCase("bold")) {
        		weight = Font.WEIGHT_BOLD;
        	}
        	
        	// Only the typeface and size of the created font are copied into the label's own
        	// paint, so its color, shadow and alignment stay as set.
        	PapyrusFont papFont = (PapyrusFont)mFontFactory.createFont(fontFamily, fontSize, weight, 0, false);
        	if ( papFont != null) {

			    mTextPaint.setTypeface(papFont.getPaint().getTypeface());
			    mTextPaint.setTextSize(papFont.getPaint().getTextSize());		       

        	}
		}
        else {
        	
        	float fontSize = CommonUtils.strToFloat(propMap.get("font-size"), mTextPaint.getTextSize());
 		   	mTextPaint.setTextSize(fontSize);
        	
			String bold = getDataFromProp(propMap, "font-weight");
        	// bold면 굵은 글꼴, 아니면 기본 글꼴로 설정
           	Typeface tf = null;
        	if ( bold != null && bold.equalsIgnoreCase("bold"))
        		tf = Typeface.DEFAULT_BOLD;
        	else
        		tf = Typeface.DEFAULT;
        	
		    mTextPaint.setTypeface(tf);
		}
		
		String textAlign = getDataFromProp(propMap, "text-align");
		Paint.Align align = Paint.Align.CENTER;
		if ( textAlign != null && textAlign.length() > 0 ) {

			if ( textAlign.equalsIgnoreCase("left")) {

				align = Paint.Align.LEFT;
			} else if ( textAlign.equalsIgnoreCase("right")) {

				align = Paint.Align.RIGHT;
			} 
			
		}

		// Horizontal alignment is applied at the x passed to drawText, which onDraw sets to the
		// edge or the center that the alignment names.
		mTextPaint.setTextAlign(align);
		
		// This size is applied last, so it replaces whatever size either branch above set. The
		// "font-size" prop acts as a multiplier of the default font size: 1.5 with a default of 20
		// gives 30, and a missing prop gives the default itself.
		float fontSize = CommonUtils.strToFloat(propMap.get("font-size"), 1.0f);
		mTextPaint.setTextSize(PapyrusFontFactory.getDefaultFontSize() * fontSize);

		mLabelText = getDataFromProp(propMap, "text");
	}
	
	@Override
	    protected void onDraw(Canvas canvas) {
		// text가 없다면 그릴필요 없다.
		if ( mLabelText == null || mLabelText.length() <= 0) {
			return;
		}
		
		net.jalsavo.papyrus.sbml.Rect rect = getObject().getRect();
		Paint.Align align = mTextPaint.getTextAlign();
		// For a rect 200 wide, left alignment gives x 0, center gives 100 and right gives 200.
		int xText = (int)(rect.width * (align == Paint.Align.LEFT ? 0.0f : align == Paint.Align.RIGHT ? 1.0f : 0.5f));
		// Places the baseline below the middle by half of the text size minus the descent, which
		// roughly centers the glyphs. For example, height 100, size 30 and descent 7 give 50 + (23
		// >> 1) = 61.
		int yText = (int)(rect.height * 0.5f + ( (int)( mTextPaint.getTextSize() - mTextPaint.descent() ) >> 1 ) );
		canvas.drawText(mLabelText, xText, yText, mTextPaint);
	}
}
