// Stand-in for MPAndroidChart's ChartData (MPAndroidChart is served by no registry here): x labels, data sets and limit lines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.LimitLine;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
	private final List<String> mXVals;
	private final List<T> mDataSets;
	private final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();

	public ChartData(ArrayList<String> xVals, ArrayList<T> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	public void addLimitLine(LimitLine line) {
		mLimitLines.add(line);
	}

	public List<LimitLine> getLimitLines() {
		return mLimitLines;
	}

	public int getEntryCount() {
		int count = 0;
		for (T set : mDataSets) {
			count += set.getEntries().size();
		}
		return count;
	}
}
