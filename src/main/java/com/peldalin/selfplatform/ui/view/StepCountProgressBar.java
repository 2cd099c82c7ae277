/*
 * A ProgressBar forced into the horizontal style that writes the progress and max as centered text
 * over the bar. setMaxProgress changes the max and also asks for a redraw.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 手环今日步数进度条：进度为步数，最大值为目标步数，条上写出“步数/目标 步”。
 */
public class StepCountProgressBar extends ProgressBar {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StepCountProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 设置目标步数
	 */
	public void setMaxProgress(int max) {
		setMax(max);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = getProgress() + "/" + getMax() + " 步";
		// The text is drawn after super so it sits on top of the bar. Subtracting half of descent
		// plus ascent centers it vertically.
		float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, mTextPaint);
	}
}
