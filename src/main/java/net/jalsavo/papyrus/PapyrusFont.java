/*
 * Adapts an Android Paint to the engine's Font and answers metrics and text widths from it. It
 * also carries the size value as passed to createFont, before base size and scale are applied, and
 * whether bold must still be emulated.
 */
package net.jalsavo.papyrus;

import android.graphics.Paint;

import net.jalsavo.papyrus.sbml.Font;

public class PapyrusFont extends Font
{
	public PapyrusFont(float size, Paint paint, boolean needsBoldEmulation) {
		mSize = size;
		mPaint = paint;
		mNeedsBoldEmulation = needsBoldEmulation;
	}
	
	public Paint getPaint() {
		return mPaint;
	}
	
	public float size() {
		return mSize;
	}
	
	@Override
	public float ascent() {
		return -mPaint.ascent();
	}
	
	@Override
	public float descent() {
		return -mPaint.descent();
	}
	
	@Override
	public float measureText(String str) {
		return mPaint.measureText(str);
	}

	public boolean needsBoldEmulation() {
		return mNeedsBoldEmulation;
	}
	
	private final float mSize;
	private final Paint mPaint;
	private final boolean mNeedsBoldEmulation;
}
