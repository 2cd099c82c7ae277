// Stand-in for MPAndroidChart's LineChart (MPAndroidChart is served by no registry here): lines through each
// data set's entries, with a circle at each entry and its value when y values are drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	@Override
	protected void drawData(Canvas canvas) {
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (LineDataSet set : mData.getDataSets()) {
			Entry prev = null;
			for (Entry e : set.getEntries()) {
				if (e.getXIndex() < 0) {
					continue;
				}
				float x = getXPos(e.getXIndex()), y = getYPos(e.getVal());
				mPaint.setColor(set.getColor());
				mPaint.setStrokeWidth(set.getLineWidth());
				if (prev != null) {
					canvas.drawLine(getXPos(prev.getXIndex()), getYPos(prev.getVal()), x, y, mPaint);
				}
				mPaint.setColor(set.getCircleColor());
				canvas.drawCircle(x, y, 4f, mPaint);
				if (mDrawYValues) {
					canvas.drawText(String.valueOf(e.getVal()), x, y - 8, mPaint);
				}
				prev = e;
			}
		}
		mPaint.setStrokeWidth(1f);
	}
}
