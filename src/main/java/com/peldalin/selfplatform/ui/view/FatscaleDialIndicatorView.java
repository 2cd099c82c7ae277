/*
 * setMeasureResult stores a FatscaleResult and redraws a half-circle dial above three lines of
 * text. The result's value divided by its maximum gives the fill ratio and the needle angle. Its
 * result code, clamped to 0..4, picks one color for both the arc and the needle. A null result
 * draws nothing. setIndicatorViewType only decides whether the colored arc is drawn over the gray
 * one.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleResult;

/**
 * 体脂秤指标仪表盘：半圆刻度从0到最大值，指针指向测量值，
 * 下方写出标题、数值与单位、结果和正常范围。
 * 类型1（默认）按结果等级给已走过的弧着色；类型0只画指针（BMI、卡路里）。
 */
public class FatscaleDialIndicatorView extends View {

	/** 结果等级0~4的颜色：偏低、正常、偏高、严重偏高、极度偏高 */
	private static final int[] LEVEL_COLORS = { 0xFF3F8FD2, 0xFF4CAF50, 0xFFFFA000, 0xFFE53935, 0xFFB71C1C };

	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	/**
	 * Display density, used to turn the dp sizes of the stroke and the text into pixels.
	 */
	private final float mDensity;
	private FatscaleResult mResult;
	private int mIndicatorViewType = 1;

	public FatscaleDialIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(6 * mDensity);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(12 * mDensity);
	}

	public void setMeasureResult(FatscaleResult result) {
		mResult = result;
		// The accessibility text changes only for a non-null result; setting null keeps the
		// previous text.
		if (result != null) {
			setContentDescription(result.getTitle() + " " + result.getValue() + " " + result.getResult() + " "
					+ result.getNormalRange());
		}
		invalidate();
	}

	public FatscaleResult getMeasureResult() {
		return mResult;
	}

	public void setIndicatorViewType(int type) {
		mIndicatorViewType = type;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mResult == null) {
			return;
		}
		float w = getWidth(), h = getHeight();
		float lineH = mTextPaint.getTextSize() * 1.2f;
		// The radius fits both half the width and the height left over after three text lines. One
		// stroke width is taken off so the stroke stays inside the view. Example at density 1:
		// width 300, height 200 and line height 14.4 give min(150, 156.8) - 6 = 144.
		float radius = Math.min(w / 2f, h - 3 * lineH) - mArcPaint.getStrokeWidth();
		float cx = w / 2f, cy = radius + mArcPaint.getStrokeWidth();
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// The ratio is value over max, clamped to 0..1, and it is 0 when max is not positive.
		// Example: 24 on a scale of 40 fills 0.6 of the arc.
		float ratio = mResult.getValueMax() > 0 ? Math.min(Math.max(mResult.getValue() / mResult.getValueMax(), 0f), 1f) : 0f;
		int level = Math.min(Math.max(mResult.getResultCode(), 0), LEVEL_COLORS.length - 1);

		mArcPaint.setColor(Color.LTGRAY);
		// Canvas angles start at 3 o'clock and grow clockwise, so starting at 180 and sweeping 180
		// traces the top half from left to right. The gray track is drawn whatever the type.
		canvas.drawArc(mOval, 180, 180, false, mArcPaint);
		if (mIndicatorViewType != 0) {
			mArcPaint.setColor(LEVEL_COLORS[level]);
			canvas.drawArc(mOval, 180, 180 * ratio, false, mArcPaint);
		}
		// 指针
		double angle = Math.PI * (1 - ratio);
		mArcPaint.setColor(LEVEL_COLORS[level]);
		// The angle runs from pi at ratio 0, pointing left, to 0 at ratio 1, pointing right. y is
		// subtracted because screen y grows downward. The needle is 0.8 of the radius long.
		canvas.drawLine(cx, cy, cx + (float) (Math.cos(angle) * radius * 0.8), cy - (float) (Math.sin(angle) * radius * 0.8), mArcPaint);

		// Text starts one line below the dial's center. A null unit, result or range is drawn as
		// empty text instead of the word null.
		float y = cy + lineH;
		canvas.drawText(mResult.getTitle() + " " + mResult.getValue() + (mResult.getUnit() == null ? "" : mResult.getUnit()), cx, y, mTextPaint);
		canvas.drawText(mResult.getResult() == null ? "" : mResult.getResult(), cx, y + lineH, mTextPaint);
		canvas.drawText(mResult.getNormalRange() == null ? "" : mResult.getNormalRange(), cx, y + 2 * lineH, mTextPaint);
	}
}
