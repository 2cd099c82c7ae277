/*
 * Draws two scales stacked in the view's halves, body fat on top and BMI below. Each scale is a
 * bar split into four colored bands by its bounds, with a dot and a label placed at the value
 * after clamping it to the scale. Nothing is drawn until setBodyFatValue has been called once;
 * that call also sets the accessibility text and requests a redraw.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 体检报告中的体脂率与BMI标尺: 每项一条分段标尺, 标出当前值所在的位置
 */
public class BodyReportView extends View {

	// 体脂率(%)标尺: 偏瘦 / 标准 / 偏胖 / 肥胖
	private static final float[] FAT_BOUNDS = { 0, 10, 20, 25, 45 };
	// BMI标尺: 偏瘦 / 正常 / 超重 / 肥胖
	private static final float[] BMI_BOUNDS = { 10, 18.5f, 24, 28, 40 };
	/**
	 * Each bounds array has five entries, which make four bands, so the bands use COLORS 0 to 3.
	 */
	private static final int[] COLORS = { Color.rgb(72, 187, 230), Color.rgb(42, 224, 0),
			Color.rgb(255, 201, 107), Color.rgb(255, 109, 109) };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBodyFat;
	private float mBmi;
	private boolean mHasValue = false;

	public BodyReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBodyFatValue(int bodyFat, float bmi) {
		mBodyFat = bodyFat;
		mBmi = bmi;
		mHasValue = true;
		setContentDescription("体脂率 " + bodyFat + "% BMI " + bmi);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mHasValue) {
			return;
		}
		float h = getHeight() / 2f;
		drawScale(canvas, 0, h, "体脂率 " + mBodyFat + "%", mBodyFat, FAT_BOUNDS);
		drawScale(canvas, h, h, "BMI " + mBmi, mBmi, BMI_BOUNDS);
	}

	private void drawScale(Canvas canvas, float top, float height, String label, float value, float[] bounds) {
		// The bar keeps 20 px clear on each side, is 12 px tall, and starts at the vertical middle
		// of its half.
		float left = 20, right = getWidth() - 20, barTop = top + height / 2, barBottom = barTop + 12;
		float min = bounds[0], max = bounds[bounds.length - 1];
		for (int i = 0; i < bounds.length - 1; i++) {
			mPaint.setColor(COLORS[i]);
			// Bound values map linearly to pixels. For BMI on a 400 px wide view, 18.5 lands at 20
			// + (18.5 - 10) / 30 * 360 = 122 px.
			canvas.drawRect(left + (bounds[i] - min) / (max - min) * (right - left), barTop,
					left + (bounds[i + 1] - min) / (max - min) * (right - left), barBottom, mPaint);
		}
		// Values outside the scale are clamped, so a BMI of 45 is marked at the right end, at 40.
		float v = Math.max(min, Math.min(max, value));
		float x = left + (v - min) / (max - min) * (right - left);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawCircle(x, (barTop + barBottom) / 2, 10, mPaint);
		mPaint.setTextSize(24);
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label, x, barTop - 8, mPaint);
	}
}
