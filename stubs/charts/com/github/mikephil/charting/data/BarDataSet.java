// Stand-in for MPAndroidChart's BarDataSet (MPAndroidChart is served by no registry here).
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarDataSet extends DataSet<BarEntry> {
	private float mBarSpacePercent = 15f;

	public BarDataSet(ArrayList<BarEntry> entries, String label) {
		super(entries, label);
	}

	public void setBarSpacePercent(float percent) {
		mBarSpacePercent = percent;
	}

	public float getBarSpacePercent() {
		return mBarSpacePercent;
	}
}
