/*
 * The marker stays still and the ticks move: the current value always sits under the center line,
 * and a tick shifts by 8 dp for each 0.5 of difference. updateValue stores the value, sets the
 * accessibility text to one decimal using the CHINA locale, and requests a redraw.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * 体重刻度尺：以当前体重为中心画出刻度（每格0.5千克，每5千克一个长刻度和数字），中间红线指示当前值。
 */
public class RulerView extends View {

	private static final float STEP = 0.5f;

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private double mValue;

	public RulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mLinePaint.setColor(Color.GRAY);
		mLinePaint.setStrokeWidth(mDensity);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(12 * mDensity);
		mMarkPaint.setColor(Color.RED);
		mMarkPaint.setStrokeWidth(2 * mDensity);
	}

	public void updateValue(double value) {
		mValue = value;
		setContentDescription(String.format(Locale.CHINA, "%.1f千克", value));
		invalidate();
	}

	public double getValue() {
		return mValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight(), center = w / 2f;
		float gap = 8 * mDensity;
		canvas.drawLine(0, h - 1, w, h - 1, mLinePaint);
		// 以当前值为中心向两侧画刻度
		long first = (long) Math.floor((mValue - center / gap * STEP) / STEP);
		// first and last are the tick indexes (value / 0.5) at the left and right edges. Example
		// at density 1, width 320, value 60.3: half the width covers 20 ticks, or 10 kg, so first
		// = floor(50.3 / 0.5) = 100 and last = ceil(70.3 / 0.5) = 141.
		long last = (long) Math.ceil((mValue + center / gap * STEP) / STEP);
		// Indexes below 0 are skipped, so no tick is drawn for a negative weight.
		for (long i = Math.max(first, 0); i <= last; i++) {
			// Tick i stands for i * 0.5 kg. With value 60.3, the 60.0 tick lands 0.6 gaps left of
			// center, which is -4.8 px at density 1.
			float x = center + (float) ((i * STEP - mValue) / STEP) * gap;
			// Every tenth index is a whole multiple of 5 kg, and only those ticks get the long
			// mark and a number.
			boolean major = i % 10 == 0;
			canvas.drawLine(x, h, x, h - (major ? h / 2f : h / 4f), mLinePaint);
			if (major) {
				canvas.drawText(String.valueOf((int) (i * STEP)), x, h / 2f - 4 * mDensity, mTextPaint);
			}
		}
		canvas.drawLine(center, 0, center, h, mMarkPaint);
	}
}
