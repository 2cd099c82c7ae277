// Stand-in for achartengine's TimeSeries (achartengine is served by no registry here): the x/y points of one series.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
	private final String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public void add(Date x, double y) {
		add(x.getTime(), y);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}
}
