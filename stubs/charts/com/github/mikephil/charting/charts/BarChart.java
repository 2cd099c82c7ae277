// Stand-in for MPAndroidChart's BarChart (MPAndroidChart is served by no registry here): one flat bar per
// entry in its x slot, narrowed by the data set's bar space.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {

	public BarChart(Context context) {
		super(context);
	}

	/** The stand-in draws flat bars only. */
	public void set3DEnabled(boolean enabled) {
	}

	@Override
	protected void drawData(Canvas canvas) {
		float bottom = getYPos(0f);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (BarDataSet set : mData.getDataSets()) {
			float half = getSlotWidth() * (100f - set.getBarSpacePercent()) / 200f;
			mPaint.setColor(set.getColor());
			for (BarEntry e : set.getEntries()) {
				if (e.getXIndex() < 0) {
					continue;
				}
				float x = getXPos(e.getXIndex()), y = getYPos(e.getVal());
				canvas.drawRect(x - half, Math.min(y, bottom), x + half, Math.max(y, bottom), mPaint);
				if (mDrawYValues) {
					canvas.drawText(String.valueOf(e.getVal()), x, y - 4, mPaint);
				}
			}
		}
	}
}
