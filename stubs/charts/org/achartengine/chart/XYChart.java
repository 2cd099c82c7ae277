// Stand-in for achartengine's XYChart (achartengine is served by no registry here): draws the axes, grid,
// labels and titles from the renderer, leaves the series to the subclass, and finds the point under a tap.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Splits the canvas by the renderer's margins, then draws the axes, optional grid, labels, titles
 * and each series in its renderer's colour, and finds the tapped point. Unlike achartengine, it
 * draws no legend and never fits the axis limits to the data, so limits left at 0 put every point
 * on the plot's left or bottom edge.
 */
public abstract class XYChart {
	protected final XYMultipleSeriesDataset mDataset;
	protected final XYMultipleSeriesRenderer mRenderer;
	private Rect mPlot;

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int[] m = mRenderer.getMargins();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(x, y, x + width, y + height, paint);
		mPlot = new Rect(x + m[1], y + m[0], x + width - m[3], y + height - m[2]);

		paint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, paint);
		canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, paint);

		paint.setTextSize(mRenderer.getLabelsTextSize());
		int yLabels = Math.max(1, mRenderer.getYLabels());
		double yMin = mRenderer.getYAxisMin(), yMax = mRenderer.getYAxisMax();
		paint.setTextAlign(mRenderer.getYLabelsAlign());
		for (int i = 0; i <= yLabels; i++) {
			double v = yMin + (yMax - yMin) * i / yLabels;
			float py = toScreenY(v);
			if (mRenderer.isShowGrid()) {
				paint.setColor(mRenderer.getAxesColor());
				canvas.drawLine(mPlot.left, py, mPlot.right, py, paint);
			}
			paint.setColor(mRenderer.getYLabelsColor());
			canvas.drawText(formatLabel(v), mPlot.left - 4, py, paint);
		}
		int xLabels = Math.max(1, mRenderer.getXLabels());
		double xMin = mRenderer.getXAxisMin(), xMax = mRenderer.getXAxisMax();
		paint.setTextAlign(mRenderer.getXLabelsAlign());
		for (int i = 0; i <= xLabels; i++) {
			double v = xMin + (xMax - xMin) * i / xLabels;
			float px = toScreenX(v);
			if (mRenderer.isShowGrid()) {
				paint.setColor(mRenderer.getAxesColor());
				canvas.drawLine(px, mPlot.top, px, mPlot.bottom, paint);
			}
			paint.setColor(mRenderer.getXLabelsColor());
			canvas.drawText(formatXLabel(v), px, mPlot.bottom + paint.getTextSize(), paint);
		}

		paint.setColor(mRenderer.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(mRenderer.getAxisTitleTextSize());
		canvas.drawText(mRenderer.getXTitle(), mPlot.centerX(), y + height - 2, paint);
		// The y title is drawn level above the axis, whereas achartengine draws it rotated along
		// the axis.
		canvas.drawText(mRenderer.getYTitle(), x + paint.getTextSize(), mPlot.top - 4, paint);
		if (mRenderer.getChartTitle() != null) {
			paint.setTextSize(mRenderer.getChartTitleTextSize());
			canvas.drawText(mRenderer.getChartTitle(), x + width / 2f, y + paint.getTextSize(), paint);
		}

		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			paint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
			drawSeries(canvas, paint, mDataset.getSeriesAt(s), s);
		}
	}

	protected abstract void drawSeries(Canvas canvas, Paint paint, TimeSeries series, int seriesIndex);

	protected String formatXLabel(double x) {
		return formatLabel(x);
	}

	protected static String formatLabel(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
	}

	protected float toScreenX(double x) {
		double min = mRenderer.getXAxisMin(), max = mRenderer.getXAxisMax();
		return max == min ? mPlot.left : (float) (mPlot.left + (x - min) / (max - min) * mPlot.width());
	}

	protected float toScreenY(double y) {
		double min = mRenderer.getYAxisMin(), max = mRenderer.getYAxisMax();
		return max == min ? mPlot.bottom : (float) (mPlot.bottom - (y - min) / (max - min) * mPlot.height());
	}

	protected float getPlotBottom() {
		return mPlot.bottom;
	}

	/** The point nearest to (sx, sy) within the selectable buffer, or null; needs a drawn chart. */
	public SeriesSelection getSeriesAndPointForScreenCoordinate(float sx, float sy) {
		if (mPlot == null) {
			return null;
		}
		SeriesSelection best = null;
		double bestDist = mRenderer.getSelectableBuffer();
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double d = Math.hypot(toScreenX(series.getX(i)) - sx, toScreenY(series.getY(i)) - sy);
				if (d <= bestDist) {
					bestDist = d;
					best = new SeriesSelection(s, i, series.getX(i), series.getY(i));
				}
			}
		}
		return best;
	}
}
