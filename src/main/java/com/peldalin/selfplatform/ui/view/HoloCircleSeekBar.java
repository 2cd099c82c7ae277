/*
 * Turns the touch position around the view's center into an integer between the hcs_min and
 * hcs_max attributes, which default to 0 and 100. Each time that value changes, it redraws the
 * progress arc from 12 o'clock and tells the listener. Progress starts at the minimum and can only
 * change by touch, so the listener is always called with fromUser true.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.peldalin.phr.fssdwrmyy.R;

/**
 * 圆形拖动选择器：手指绕圆拖动，从12点方向顺时针在 hcs_min~hcs_max 之间取值，圆心显示当前值。
 */
public class HoloCircleSeekBar extends View {

	public interface OnCircleSeekBarChangeListener {
		void onProgressChanged(HoloCircleSeekBar seekBar, int progress, boolean fromUser);
	}

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private final int mMin;
	private final int mMax;
	private int mProgress;
	private OnCircleSeekBarChangeListener mListener;

	public HoloCircleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HoloCircleSeekBar);
		mMin = a.getInt(R.styleable.HoloCircleSeekBar_hcs_min, 0);
		mMax = a.getInt(R.styleable.HoloCircleSeekBar_hcs_max, 100);
		a.recycle();
		mProgress = mMin;
		float density = context.getResources().getDisplayMetrics().density;
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(8 * density);
		mCirclePaint.setColor(Color.LTGRAY);
		mProgressPaint.set(mCirclePaint);
		mProgressPaint.setColor(0xFF33B5E5);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(20 * density);
	}

	public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// 12点方向为0度，顺时针增加
			double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
			// atan2(dx, -dy) measures clockwise from straight up and returns -180..180; negative
			// results are moved into 180..360. Example: a touch due right of the center gives 90,
			// and a touch due left gives -90, which becomes 270.
			if (angle < 0) {
				angle += 360;
			}
			int count = mMax - mMin + 1;
			// The circle is cut into count equal slices, one per value. The min keeps an angle
			// that rounds up to 360 inside the last slice. Example with 0..100: count is 101, and
			// 90 degrees gives (int)(0.25 * 101) = 25.
			int progress = mMin + Math.min((int) (angle / 360 * count), count - 1);
			// 抬起时总是报告，选中当前值也算一次选择
			if (progress != mProgress || event.getAction() == MotionEvent.ACTION_UP) {
				mProgress = progress;
				invalidate();
				if (mListener != null) {
					mListener.onProgressChanged(this, mProgress, true);
				}
			}
			// Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events
			// that follow.
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = mCirclePaint.getStrokeWidth();
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(mOval, 0, 360, false, mCirclePaint);
		// The sweep counts the selected value's own slice as filled, so the minimum shows one
		// slice and the maximum shows the full circle. Example with 0..100 and progress 49: 360 *
		// 50 / 101 ≈ 178 degrees. The start angle of -90 is 12 o'clock.
		canvas.drawArc(mOval, -90, 360f * (mProgress - mMin + 1) / (mMax - mMin + 1), false, mProgressPaint);
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the text is centered on cy.
		canvas.drawText(String.valueOf(mProgress), cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
	}
}
