/*
 * Draws a vertical line across the full height, 20 px inside the left padding, before drawing the
 * children, so the rows paint over it.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * 时间轴样式的可展开列表: 左侧画一条贯穿的时间轴
 */
public class TimeLineExpandableListView extends ExpandableListView {

	private final Paint mLinePaint = new Paint();

	public TimeLineExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setColor(Color.rgb(72, 187, 230));
		mLinePaint.setStrokeWidth(3f);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// While the list has no child views the line is left out, so an empty list shows nothing.
		if (getChildCount() > 0) {
			float x = getPaddingLeft() + 20;
			canvas.drawLine(x, 0, x, getHeight(), mLinePaint);
		}
		super.dispatchDraw(canvas);
	}
}
