// Stand-in for MPAndroidChart's LineDataSet (MPAndroidChart is served by no registry here).
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet extends DataSet<Entry> {
	private float mLineWidth = 1f;
	private int mCircleColor;

	public LineDataSet(ArrayList<Entry> entries, String label) {
		super(entries, label);
		mCircleColor = getColor();
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	public int getCircleColor() {
		return mCircleColor;
	}
}
