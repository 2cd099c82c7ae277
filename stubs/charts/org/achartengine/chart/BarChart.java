// Stand-in for achartengine's BarChart (achartengine is served by no registry here): one bar per point.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Ignores the type, so bars never stack; unsized bars are 10 pixels wide, not sized from the point
 * spacing as in achartengine.
 */
public class BarChart extends XYChart {

	public enum Type {
		DEFAULT
	}

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, TimeSeries series, int seriesIndex) {
		float half = (float) (mRenderer.getBarWidth() > 0 ? mRenderer.getBarWidth() : 10) / 2;
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < series.getItemCount(); i++) {
			float px = toScreenX(series.getX(i));
			float py = toScreenY(series.getY(i));
			canvas.drawRect(px - half, py, px + half, getPlotBottom(), paint);
			if (mRenderer.isDisplayValues()) {
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(formatLabel(series.getY(i)), px, py - 2, paint);
			}
		}
	}
}
