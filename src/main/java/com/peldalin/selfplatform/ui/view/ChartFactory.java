/*
 * Builds Android chart views from health sign records with two charting libraries. AChartEngine
 * draws the fat-scale history time chart and the two step/monthly bar charts, and MPAndroidChart
 * draws the blood pressure, blood oxygen, heart rate, body fat and weight charts. The
 * MPAndroidChart builders all follow one path: getChartXValByType makes one text label per day of
 * the week or month around the given calendar, and getXIndex places each record on a label by
 * formatting its date with the same pattern. Some of them then add a pair of red reference lines
 * from setLimitLine. The class has no fields, and each call builds and returns new chart objects.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.LimitLine;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.HealthCommonUtils;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * All members are static and the class holds no state, so calls can be made in any order.
 */
public class ChartFactory {

	/**
	 * 生成体重历史走势图
	 * @param context
	 * @param yData 实际的点
	 * @param fatResultInfo 区间结果信息
	 * @param dateType 结果范围类型
	 * @param focusCal 范围内最新的日期
	 * @return
	 */
	public static View generateFatScaleHistoryChart(Context context,
			List<T_Phr_SignRec> yData, FatscaleResult fatResultInfo,
			int dateType, Calendar focusCal) {

		// 数据
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		// 渲染
		XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
		// Both default to the current time and are kept only when dateType is not 1 or 2.
		Date startDate = new Date();
		Date endDate = new Date();

		// When dateType is neither 1 nor 2, this empty pattern is passed as the x label format to
		// getTimeChartView, and the axis spans the default dates set above.
		String xLabelFormat = "";

		Date[] dateRange;
		// Type 1 spans the focus calendar's year with month labels, and type 2 spans its month
		// with day labels; index 0 of the returned range is used as the start and index 1 as the
		// end.
		switch (dateType) {
		case 1:
			// 按年
			xLabelFormat = "MM月";
			dateRange = CommonUtils.getDateRange(focusCal,
					DBController.DataRange.year);
			startDate = dateRange[0];
			endDate = dateRange[1];
			break;

		case 2:
			// 按月
			xLabelFormat = "d日";
			dateRange = CommonUtils.getDateRange(focusCal,
					DBController.DataRange.month);
			startDate = dateRange[0];
			endDate = dateRange[1];
			break;
		}

		multipleRenderer.setChartTitle(null);
		multipleRenderer.setXTitle("时间");
		multipleRenderer.setYTitle("");
		multipleRenderer.setXAxisMin(startDate.getTime());
		multipleRenderer.setXAxisMax(endDate.getTime());
		multipleRenderer.setYAxisMin(0);
		// The y axis runs from zero to the result's maximum value, so fatResultInfo must not be
		// null.
		multipleRenderer.setYAxisMax(fatResultInfo.getValueMax());
		multipleRenderer.setAxesColor(Color.LTGRAY);
		multipleRenderer.setLabelsColor(Color.BLACK);

		multipleRenderer.setAxisTitleTextSize(16);
		multipleRenderer.setChartTitleTextSize(20);
		multipleRenderer.setLabelsTextSize(15);
		multipleRenderer.setLegendTextSize(15);

		multipleRenderer.setPointSize(5f);// 点实心半径
		multipleRenderer.setMargins(new int[] { 20, 30, 15, 20 }); // 上左下右
		multipleRenderer.setMarginsColor(Color.WHITE);// 背景颜色
		multipleRenderer.setXLabels(12);// x轴最多显示几条线
		multipleRenderer.setYLabels(10);// y轴最多显示几条线
		multipleRenderer.setXLabelsColor(Color.BLACK);
		multipleRenderer.setYLabelsColor(0, Color.BLACK);
		multipleRenderer.setShowGrid(true);// 显示网格线
		multipleRenderer.setXLabelsAlign(Paint.Align.RIGHT);// x轴上文字相对位置
		multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);// y轴上文字相对位置
		multipleRenderer.setZoomButtonsVisible(false);// 是否显示缩放按钮
		// Values are x-min, x-max, y-min, y-max; the x axis here is in milliseconds, as set from
		// the dates above, and the y axis goes up to the result's maximum.
		multipleRenderer
				.setPanLimits(new double[] { startDate.getTime(), endDate.getTime(), -10, fatResultInfo.getValueMax() });// 限制移动范围
		multipleRenderer
				.setZoomLimits(new double[] { startDate.getTime(), endDate.getTime(), -10, fatResultInfo.getValueMax() });// 限制缩放大小
		multipleRenderer.setClickEnabled(true);// 允许点击
		multipleRenderer.setSelectableBuffer(10);// 选中面积

		// 点渲染器
		XYSeriesRenderer renderer = null;

		// 点类型
		PointStyle style = PointStyle.CIRCLE;

		// 累计点
		TimeSeries trendSeries = new TimeSeries("");
		// Records with a null sign value are skipped. The others are parsed with Double.valueOf,
		// which throws NumberFormatException on non-numeric text, and yData itself must not be
		// null.
		for (int i = 0; i < yData.size(); i++) {
			T_Phr_SignRec signRec = yData.get(i);
			if (signRec.getSignValue() != null) {
				trendSeries.add(signRec.getRecordDate(),
						Double.valueOf(signRec.getSignValue()));
			}
		}

		// AChartEngine pairs series and renderers by index, so this single series is drawn with
		// the single renderer added below.
		dataset.addSeries(trendSeries);

		renderer = new XYSeriesRenderer();
		renderer.setColor(Color.BLUE);
		renderer.setPointStyle(style);
		renderer.setFillPoints(true);

		multipleRenderer.addSeriesRenderer(renderer);

		// 折线
		GraphicalView chart = org.achartengine.ChartFactory.getTimeChartView(context, dataset, multipleRenderer, xLabelFormat);
		// The background colour comes from the bg_chart resource and is applied to the finished
		// view after it is built.
		chart.setBackgroundColor(context.getResources().getColor(R.color.bg_chart));

		return chart;
	}

	/**
	 * 生成今日趋势运动图
	 * @param context
	 * @param pointsList
	 * @param maxSteps
	 * @return
	 */
	public static ChartView generateChartForWristbandDaily(Context context, List<TimeSeries> pointsList, int maxSteps) {
		// 数据
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		// 渲染
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		// The x axis is fixed at 0 to 24, so the passed series are expected to use hour-of-day x
		// values.
		renderer.setYTitle("步数");
		renderer.setChartTitle("今日运动趋势图");
		renderer.setXTitle("时  间");
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(24);
		renderer.setYAxisMin(0);
		// Integer division rounds the step maximum up to the next multiple of 500 above it: 1234
		// gives (2 + 1) × 500 = 1500, and an exact 1000 gives 1500 as well, so the top bar never
		// touches the frame.
		renderer.setYAxisMax((maxSteps / 500 + 1) * 500);
		renderer.setAxisTitleTextSize(20);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setMargins(new int[] { 20, 45, 35, 20 }); // 上左下右
		// There are 24 x labels across the 0 to 24 range, which is about one label per hour.
		renderer.setXLabels(24);// x轴最多显示几条线
		renderer.setYLabels(10);// y轴最多显示几条线
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setAxesColor(Color.BLACK);
		renderer.setMarginsColor(Color.WHITE);// 背景颜色
		renderer.setShowGrid(true);// 显示网格线
		renderer.setXLabelsAlign(Paint.Align.RIGHT);// x轴上文字相对位置
		renderer.setYLabelsAlign(Paint.Align.RIGHT);// y轴上文字相对位置
		renderer.setZoomButtonsVisible(false);// 是否显示缩放按钮
		renderer.setBarWidth(30);
		renderer.setDisplayValues(true);

		// Each series gets its own renderer in the same order, because AChartEngine matches the
		// two by position; every bar series uses the same light-blue colour.
		for (int i = 0; i < pointsList.size(); i++) {
			dataset.addSeries(pointsList.get(i));
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(Color.rgb(72, 187, 230));
			renderer.addSeriesRenderer(r);
		}

		// 柱状图
		BarChart chart = new BarChart(dataset, renderer, BarChart.Type.DEFAULT);

		// The BarChart is only a drawing model, so it is wrapped in a ChartView together with the
		// context.
		return new ChartView(context, chart);
	}

	/**
	 * 生成每月月运动或睡眠图
	 * @param pointsList
	 * @return
	 */
	public static ChartView generateChartForSignRecMonth(Context context, List<TimeSeries> pointsList, int maxXValue, int maxYValue, String yTitle) {
		// 数据
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		// 渲染
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(0);
		// The x axis runs from zero to maxXValue, and the same value sets the label count below,
		// so each x unit can carry a label.
		renderer.setXAxisMax(maxXValue);
		renderer.setYAxisMin(0);
		// Integer division adds roughly ten percent of headroom: 95 gives 95 / 10 + 95 = 104,
		// while any value under 10 adds nothing (5 stays 5).
		renderer.setYAxisMax(maxYValue / 10 + maxYValue);
		renderer.setAxisTitleTextSize(20);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setMargins(new int[] { 20, 45, 35, 20 }); // 上左下右
		renderer.setXLabels(maxXValue);// x轴最多显示几条线
		renderer.setYLabels(20);// y轴最多显示几条线
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setYLabelsColor(0, Color.BLACK);
		renderer.setAxesColor(Color.BLACK);
		renderer.setMarginsColor(Color.WHITE);// 背景颜色
		renderer.setShowGrid(true);// 显示网格线
		renderer.setXLabelsAlign(Paint.Align.RIGHT);// x轴上文字相对位置
		renderer.setYLabelsAlign(Paint.Align.RIGHT);// y轴上文字相对位置
		renderer.setZoomButtonsVisible(false);// 是否显示缩放按钮
		renderer.setBarWidth(30);
		renderer.setDisplayValues(true);

		for (int i = 0; i < pointsList.size(); i++) {
			dataset.addSeries(pointsList.get(i));
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(Color.rgb(72, 187, 230));
			renderer.addSeriesRenderer(r);
		}

		// 柱状图
		BarChart chart = new BarChart(dataset, renderer, BarChart.Type.DEFAULT);

		return new ChartView(context, chart);
	}

	//////////////////////MPAndroidChart//////////////////////////////////////////

	/**
	 * 创建血压图表
	 *
	 * @param context
	 * @param dataPair
	 * @param type
	 * @param cal
	 * @return
	 */
	public static BarLineChartBase<?> generateBloodPressureChart(Context context, List<List<T_Phr_SignRec>> dataPair, DBController.DataRange type, Calendar cal, String unit) {
		// Draws systolic and diastolic readings as two lines over week or month labels, with
		// reference lines at 130 and 85.
		LineChart lineChart = new LineChart(context);
		lineChart.setDescription("");
		lineChart.setNoDataTextDescription("无数据");
		lineChart.setUnit(unit);
		lineChart.setDrawUnitsInChart(true);
		lineChart.setHighlightIndicatorEnabled(true);
		lineChart.setStartAtZero(true);
		lineChart.setHighlightEnabled(true);
		lineChart.setTouchEnabled(true);
		lineChart.setDrawYValues(false);
		lineChart.setDrawYLabels(true);

		// For DataRange.year this list comes back empty, and getXIndex returns -1 for every
		// record.
		ArrayList<String> xVals = getChartXValByType(type, cal);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

		// colorArray and labelStr are indexed by the position in dataPair, so dataPair is expected
		// to hold at most two lists: systolic first, then diastolic.
		int[] colorArray = new int[]{
				context.getResources().getColor(R.color.holo_blue_light),
				context.getResources().getColor(R.color.green)
		};
		String[] labelStr = new String[]{
				"收缩压", "舒张压"
		};

		if (dataPair != null) {
			for (int i = 0; i < dataPair.size(); i++) {
				ArrayList<Entry> values = new ArrayList<Entry>();
				List<T_Phr_SignRec> singleData = dataPair.get(i);

				for (int j = 0, len = singleData.size(); j < len; j++) {
					T_Phr_SignRec singleSignRec = singleData.get(j);
					// Each Entry keeps the parsed value, the label index of the record's date and
					// the record itself as attached data. A null or non-numeric sign value makes
					// Float.valueOf throw, and a date that matches no label gives index -1.
					values.add(new Entry(Float.valueOf(singleSignRec.getSignValue()), getXIndex(xVals, singleSignRec.getRecordDate(),type), singleSignRec));
				}

				LineDataSet set = new LineDataSet(values, labelStr[i]);
				set.setLineWidth(2.5f);
				set.setColor(colorArray[i]);
				set.setCircleColor(colorArray[i]);

				dataSets.add(set);
			}
		}

		// When dataPair is null, the chart still gets the x labels, but with no data sets.
		LineData lineData = new LineData(xVals, dataSets);
		// 加入提示线
		LimitLine[] limitLineArr = setLimitLine(130f, 85f);
		lineData.addLimitLine(limitLineArr[0]);
		lineData.addLimitLine(limitLineArr[1]);

		lineChart.setData(lineData);
		lineChart.animateX(1500);

		return lineChart;
	}

	/**
	 * 创建血氧图表
	 *
	 * @param context
	 * @param data
	 * @param type
	 * @param cal
	 * @return
	 */
	public static BarLineChartBase<?> generateBoodOxygenChart(Context context, List<T_Phr_SignRec> data, DBController.DataRange type, Calendar cal, String unit) {
		// The fully qualified name selects MPAndroidChart's BarChart, because the unqualified
		// BarChart import refers to AChartEngine's class.
		com.github.mikephil.charting.charts.BarChart barChart = new com.github.mikephil.charting.charts.BarChart(context);
		barChart.setDescription("");
		barChart.setNoDataTextDescription("无数据");
		barChart.setUnit(unit);
		barChart.setDrawUnitsInChart(true);
		barChart.setHighlightIndicatorEnabled(true);
		barChart.setStartAtZero(true);
		barChart.setHighlightEnabled(true);
		barChart.setTouchEnabled(true);

		barChart.set3DEnabled(false);  //取消3d效果
		// This second call overrides the earlier setTouchEnabled(true), so touch is turned off
		// when data is null.
		barChart.setTouchEnabled(data != null);
		barChart.setDrawGridBackground(false);
		barChart.setDrawHorizontalGrid(true);
		barChart.setDrawVerticalGrid(false);

		ArrayList<String> xVals = getChartXValByType(type, cal);
		ArrayList<BarDataSet> dataSets = new ArrayList<>();

		// All records go into one bar set. Each record is parsed and indexed the same way as in
		// the line charts, so the same null, non-numeric and -1 cases apply.
		if (data != null) {
			ArrayList<BarEntry> values = new ArrayList<>();

			for (int j = 0, len = data.size(); j < len; j++) {
				values.add(new BarEntry(Float.valueOf(data.get(j).getSignValue()), getXIndex(xVals, data.get(j).getRecordDate(), type), data.get(j)));
			}

			BarDataSet set = new BarDataSet(values, "血氧");
			set.setColor(context.getResources().getColor(R.color.holo_blue_light));
			// Thirty-five percent of each slot is left as space between neighbouring bars.
			set.setBarSpacePercent(35);

			dataSets.add(set);
		}

		BarData barData = new BarData(xVals, dataSets);
		// 加入提示线
		LimitLine[] limitLineArr = setLimitLine(95f, 98f);
		barData.addLimitLine(limitLineArr[0]);
		barData.addLimitLine(limitLineArr[1]);
		
		barChart.setData(barData);
		barChart.animateY(2000);

		return barChart;
	}

	/**
	 * 创建心跳图表
	 *
	 * @param context
	 * @param data
	 * @param type
	 * @param cal
	 * @return
	 */
	public static BarLineChartBase<?> generateHeartBeatChart(Context context, List<T_Phr_SignRec> data, DBController.DataRange type, Calendar cal, String unit) {
		LineChart lineChart = new LineChart(context);
		lineChart.setDescription("");
		lineChart.setNoDataTextDescription("无数据");
		lineChart.setUnit(unit);
		lineChart.setDrawUnitsInChart(true);
		lineChart.setHighlightIndicatorEnabled(true);
		lineChart.setStartAtZero(true);
		lineChart.setHighlightEnabled(true);
		lineChart.setTouchEnabled(true);
		// Unlike the blood pressure chart, point values are drawn next to each point here.
		lineChart.setDrawYValues(true);
		lineChart.setDrawYLabels(true);

		ArrayList<String> xVals = getChartXValByType(type, cal);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

		if (data != null) {
			ArrayList<Entry> values = new ArrayList<Entry>();

			for (int j = 0, len = data.size(); j < len; j++) {
				values.add(new Entry(Float.valueOf(data.get(j).getSignValue()), getXIndex(xVals, data.get(j).getRecordDate(), type), data.get(j)));
			}

			LineDataSet set = new LineDataSet(values, "心率");
			set.setLineWidth(2.5f);
			int color = context.getResources().getColor(R.color.green);
			set.setColor(color);
			set.setCircleColor(color);

			dataSets.add(set);
		}

		LineData lineData = new LineData(xVals, dataSets);
		// Here the data is attached before the reference lines at 80 and 50 are added to the same
		// LineData object.
		lineChart.setData(lineData);
		// 加入提示线
		LimitLine[] limitLineArr = setLimitLine(50f, 80f);
		lineData.addLimitLine(limitLineArr[0]);
		lineData.addLimitLine(limitLineArr[1]);

		lineChart.animateX(1500);

		return lineChart;
	}

	/**
	 * 创建体脂图表
	 *
	 * @param context
	 * @param data
	 * @param type
	 * @param cal
	 * @return
	 */
	public static BarLineChartBase<?> generateFatChart(Context context, List<T_Phr_SignRec> data, DBController.DataRange type, Calendar cal, String unit) {
		LineChart lineChart = new LineChart(context);
		lineChart.setDescription("");
		lineChart.setNoDataTextDescription("无数据");
		lineChart.setUnit(unit);
		lineChart.setDrawUnitsInChart(true);
		lineChart.setHighlightIndicatorEnabled(true);
		lineChart.setStartAtZero(true);
		lineChart.setHighlightEnabled(true);
		lineChart.setTouchEnabled(true);
		lineChart.setDrawYValues(true);
		lineChart.setDrawYLabels(true);

		ArrayList<String> xVals = getChartXValByType(type, cal);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

		if (data != null) {
			ArrayList<Entry> values = new ArrayList<Entry>();

			for (int j = 0, len = data.size(); j < len; j++) {
				values.add(new Entry(Float.valueOf(data.get(j).getSignValue()), getXIndex(xVals, data.get(j).getRecordDate(), type), data.get(j)));
			}

			LineDataSet set = new LineDataSet(values, "体脂");
			set.setLineWidth(2.5f);
			int color = context.getResources().getColor(R.color.green);
			set.setColor(color);
			set.setCircleColor(color);

			dataSets.add(set);
		}

		// The body fat chart adds no reference lines, and the weight chart below does the same;
		// the two differ from each other only in the data set label.
		LineData lineData = new LineData(xVals, dataSets);
		lineChart.setData(lineData);
		lineChart.animateX(1500);

		return lineChart;
	}

	/**
	 * 创建体重图表
	 *
	 * @param context
	 * @param data
	 * @param type
	 * @param cal
	 * @return
	 */
	public static BarLineChartBase<?> generateWeightChart(Context context, List<T_Phr_SignRec> data, DBController.DataRange type, Calendar cal, String unit) {
		LineChart lineChart = new LineChart(context);
		lineChart.setDescription("");
		lineChart.setNoDataTextDescription("无数据");
		lineChart.setUnit(unit);
		lineChart.setDrawUnitsInChart(true);
		lineChart.setHighlightIndicatorEnabled(true);
		lineChart.setStartAtZero(true);
		lineChart.setHighlightEnabled(true);
		lineChart.setTouchEnabled(true);
		lineChart.setDrawYValues(true);
		lineChart.setDrawYLabels(true);

		ArrayList<String> xVals = getChartXValByType(type, cal);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();

		if (data != null) {
			ArrayList<Entry> values = new ArrayList<Entry>();

			for (int j = 0, len = data.size(); j < len; j++) {
				values.add(new Entry(Float.valueOf(data.get(j).getSignValue()), getXIndex(xVals, data.get(j).getRecordDate(), type), data.get(j)));
			}

			// All points go into one green line labelled 体重.
			LineDataSet set = new LineDataSet(values, "体重");
			set.setLineWidth(2.5f);
			int color = context.getResources().getColor(R.color.green);
			set.setColor(color);
			set.setCircleColor(color);

			dataSets.add(set);
		}

		LineData lineData = new LineData(xVals, dataSets);
		lineChart.setData(lineData);
		lineChart.animateX(1500);

		return lineChart;
	}

	/**
	 * 根据日期得到当前所处的x轴索引值
	 *
	 * @param xValus
	 * @param dataDate
	 * @param type
	 * @return
	 */
	private static int getXIndex(List<String> xValus, Date dataDate, DBController.DataRange type) {
		String dateStr = null;

		// Only week and month produce a label. For any other type, dateStr stays null,
		// equalsIgnoreCase(null) is false for every label, and the method returns -1.
		switch (type) {
			case week:
				// "E" gives the weekday name in the default locale. It must match the pattern
				// getChartXValByType uses for week labels, or no record will match.
				dateStr = CommonUtils.phareDateFormat("E", dataDate);
				break;
			case month:
				dateStr = CommonUtils.phareDateFormat("d日", dataDate);
				break;
		}

		// The scan compares against each label in order and returns the first label that matches.
		for (int i = 0; i < xValus.size(); i++) {
			if (xValus.get(i).equalsIgnoreCase(dateStr)) {
				return i;
			}
		}

		// -1 is passed on unchanged as the entry's x index by every caller.
		return -1;
	}

	/**
	 * 各种日期查询下，x轴的值
	 *
	 * @param type
	 * @param cal
	 * @return
	 */
	private static ArrayList<String> getChartXValByType(DBController.DataRange type, Calendar cal) {
		List<String> xVals = new ArrayList<String>();

		// The year case leaves the list empty. Month and week format their range bounds as
		// yyyy-MM-dd for getDateListFromRange and ask for labels with the same patterns ("d日",
		// "E") that getXIndex uses when it matches records.
		switch (type) {
			case year:
				break;
			case month:
				Date[] dateArr_month = CommonUtils.getDateRange(cal, DBController.DataRange.month);
				xVals = HealthCommonUtils.getDateListFromRange(
						CommonUtils.phareDateFormat("yyyy-MM-dd", dateArr_month[0]),
						CommonUtils.phareDateFormat("yyyy-MM-dd", dateArr_month[1]),
						"d日");
				break;
			case week:
				Date[] dateArr_week = CommonUtils.getDateRange(cal, DBController.DataRange.week);
				xVals = HealthCommonUtils.getDateListFromRange(
						CommonUtils.phareDateFormat("yyyy-MM-dd", dateArr_week[0]),
						CommonUtils.phareDateFormat("yyyy-MM-dd", dateArr_week[1]),
						"E");
				break;
		}

		// The result is copied into an ArrayList because the method's return type is ArrayList
		// while xVals is declared as a List.
		return new ArrayList<String>(xVals);
	}

	/**
	 * 设置范围提示线
	 */
	private static LimitLine[] setLimitLine(float minLimit, float maxLimit) {
		// Both lines use the same style: red, width 1, with the value drawn on the right. Only
		// their positions differ.
		LimitLine maxline = new LimitLine(maxLimit); //line based on high values
		maxline.setLineWidth(1f);
		maxline.setDrawValue(true);
		maxline.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT);
		maxline.setLineColor(Color.RED);

		LimitLine minline = new LimitLine(minLimit);
		minline.setLineWidth(1f);
		minline.setDrawValue(true);
		minline.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT);
		minline.setLineColor(Color.RED);

		// The upper line comes first and the lower line second; callers add both lines by index, 0
		// and then 1.
		return new LimitLine[]{maxline, minline};
	}

}
