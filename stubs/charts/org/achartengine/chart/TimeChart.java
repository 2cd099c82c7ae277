// Stand-in for achartengine's TimeChart (achartengine is served by no registry here): a line through the
// points, x in epoch milliseconds, x labels in the given date format.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeChart extends XYChart {
	private final String mDateFormat;

	public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(dataset, renderer);
		mDateFormat = format;
	}

	@Override
	protected String formatXLabel(double x) {
		// A null or empty format leaves every x label blank, whereas achartengine picks a date or
		// time format from the axis range.
		return mDateFormat == null || mDateFormat.length() == 0 ? ""
				: new SimpleDateFormat(mDateFormat).format(new Date((long) x));
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, TimeSeries series, int seriesIndex) {
		XYSeriesRenderer r = mRenderer.getSeriesRendererAt(seriesIndex);
		for (int i = 0; i < series.getItemCount(); i++) {
			float px = toScreenX(series.getX(i));
			float py = toScreenY(series.getY(i));
			if (i > 0) {
				canvas.drawLine(toScreenX(series.getX(i - 1)), toScreenY(series.getY(i - 1)), px, py, paint);
			}
			if (r.getPointStyle() != null) {
				paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(px, py, mRenderer.getPointSize(), paint);
			}
		}
	}
}
