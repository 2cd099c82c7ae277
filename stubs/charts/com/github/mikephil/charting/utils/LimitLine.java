// Stand-in for MPAndroidChart's LimitLine (MPAndroidChart is served by no registry here): a horizontal line at a limit value.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class LimitLine {

	public enum LimitLabelPosition {
		RIGHT
	}

	private final float mLimit;
	private float mLineWidth = 2f;
	private boolean mDrawValue = true;
	private int mLineColor = Color.rgb(237, 91, 91);

	public LimitLine(float limit) {
		mLimit = limit;
	}

	public float getLimit() {
		return mLimit;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setDrawValue(boolean drawValue) {
		mDrawValue = drawValue;
	}

	public boolean isDrawValueEnabled() {
		return mDrawValue;
	}

	/** The stand-in always draws the value at the right end. */
	public void setLabelPosition(LimitLabelPosition position) {
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public int getLineColor() {
		return mLineColor;
	}
}
