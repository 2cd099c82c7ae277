// Stand-in for MPAndroidChart's BarEntry (MPAndroidChart is served by no registry here).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

	public BarEntry(float val, int xIndex, Object data) {
		super(val, xIndex, data);
	}
}
