// Stand-in for achartengine's ChartFactory (achartengine is served by no registry here).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		// Unlike achartengine, which throws IllegalArgumentException for a null dataset or
		// renderer or for mismatched series counts, this stub checks nothing here.
		GraphicalView view = new GraphicalView(context, new TimeChart(dataset, renderer, format));
		view.setClickable(renderer.isClickEnabled());
		return view;
	}
}
