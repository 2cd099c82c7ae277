// Stand-in for achartengine's SeriesSelection (achartengine is served by no registry here): the point a tap hit.
package org.achartengine.model;

public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
		mXValue = xValue;
		mValue = value;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}

	public double getXValue() {
		return mXValue;
	}

	public double getValue() {
		return mValue;
	}
}
