/*
 * Lets an achartengine bar chart be created as an ordinary view and added to a layout.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;

/**
 * 柱状图视图
 */
public class ChartView extends GraphicalView {

	public ChartView(Context context, BarChart chart) {
		super(context, chart);
	}
}
