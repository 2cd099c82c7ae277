// Stand-in for achartengine's XYMultipleSeriesRenderer (achartengine is served by no registry here):
// titles, axis ranges, colours and sizes the stand-in charts draw with. Zoom and pan are not offered.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
	private String mChartTitle;
	private String mXTitle = "";
	private String mYTitle = "";
	private double mXMin, mXMax, mYMin, mYMax;
	private int mAxesColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private float mAxisTitleTextSize = 12;
	private float mChartTitleTextSize = 15;
	private float mLabelsTextSize = 10;
	private float mPointSize = 3;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };
	private int mMarginsColor = Color.TRANSPARENT;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private boolean mShowGrid;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private boolean mClickEnabled;
	private int mSelectableBuffer = 15;
	private double mBarWidth = -1;
	private boolean mDisplayValues;
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

	public void setChartTitle(String title) { mChartTitle = title; }
	public String getChartTitle() { return mChartTitle; }
	public void setXTitle(String title) { mXTitle = title; }
	public String getXTitle() { return mXTitle; }
	public void setYTitle(String title) { mYTitle = title; }
	public String getYTitle() { return mYTitle; }
	public void setXAxisMin(double v) { mXMin = v; }
	public double getXAxisMin() { return mXMin; }
	public void setXAxisMax(double v) { mXMax = v; }
	public double getXAxisMax() { return mXMax; }
	public void setYAxisMin(double v) { mYMin = v; }
	public double getYAxisMin() { return mYMin; }
	public void setYAxisMax(double v) { mYMax = v; }
	public double getYAxisMax() { return mYMax; }
	public void setAxesColor(int color) { mAxesColor = color; }
	public int getAxesColor() { return mAxesColor; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public int getLabelsColor() { return mLabelsColor; }
	public void setXLabelsColor(int color) { mXLabelsColor = color; }
	public int getXLabelsColor() { return mXLabelsColor; }
	/**
	 * The scale argument is ignored and one colour serves every y label, whereas achartengine
	 * keeps a y-label colour for each scale.
	 */
	public void setYLabelsColor(int scale, int color) { mYLabelsColor = color; }
	public int getYLabelsColor() { return mYLabelsColor; }
	public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
	public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
	public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
	public float getChartTitleTextSize() { return mChartTitleTextSize; }
	public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
	public float getLabelsTextSize() { return mLabelsTextSize; }
	/** No legend is drawn by the stand-in. */
	public void setLegendTextSize(float size) { }
	public void setPointSize(float size) { mPointSize = size; }
	public float getPointSize() { return mPointSize; }
	public void setMargins(int[] margins) { mMargins = margins; }
	public int[] getMargins() { return mMargins; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public int getMarginsColor() { return mMarginsColor; }
	public void setXLabels(int count) { mXLabels = count; }
	public int getXLabels() { return mXLabels; }
	public void setYLabels(int count) { mYLabels = count; }
	public int getYLabels() { return mYLabels; }
	public void setShowGrid(boolean show) { mShowGrid = show; }
	public boolean isShowGrid() { return mShowGrid; }
	public void setXLabelsAlign(Paint.Align align) { mXLabelsAlign = align; }
	public Paint.Align getXLabelsAlign() { return mXLabelsAlign; }
	public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
	public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }
	public void setZoomButtonsVisible(boolean visible) { }
	public void setPanLimits(double[] limits) { }
	public void setZoomLimits(double[] limits) { }
	public void setClickEnabled(boolean enabled) { mClickEnabled = enabled; }
	public boolean isClickEnabled() { return mClickEnabled; }
	public void setSelectableBuffer(int buffer) { mSelectableBuffer = buffer; }
	public int getSelectableBuffer() { return mSelectableBuffer; }
	public void setBarWidth(double width) { mBarWidth = width; }
	public double getBarWidth() { return mBarWidth; }
	public void setDisplayValues(boolean display) { mDisplayValues = display; }
	public boolean isDisplayValues() { return mDisplayValues; }
	public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }
}
