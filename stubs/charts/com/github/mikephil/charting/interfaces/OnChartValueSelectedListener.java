// Stand-in for MPAndroidChart's OnChartValueSelectedListener (MPAndroidChart is served by no registry here).
package com.github.mikephil.charting.interfaces;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {

	void onValueSelected(Entry e, int dataSetIndex);

	void onNothingSelected();
}
