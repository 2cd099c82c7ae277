/*
 * Shows the measurement history of one body-fat value for one family member, charted either for a
 * single month or for a single year. The member and the result to chart arrive as Intent extras.
 * onCreate reads them, wires the views and starts by loading the current month. The month and year
 * labels and both arrows go through one click listener. It updates mDateType or mCurDateCal,
 * refreshes the period label and triggers a reload. Month loads combine server data with the local
 * database, while year loads read averaged records from the local database only, and both run
 * through doCancellableAsyncTask before replacing the chart in the container.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.exception.BaseException;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.view.ChartFactory;
import com.peldalin.selfplatform.ui.view.FatscaleDialIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;

/**
 * 体脂称测量历史Activity
 */
public class FatscaleHistoryActivity extends BaseActivity {

	/** 时间类型：2为月，1为年 */
	private int mDateType = 2;

	private TextView mTvTitle, mTvStandard, mTvYear, mTvMonth, mTvIndicator;
	private TextView mTvUnit;
	private ImageButton mIvLeft, mIvRight;
	private FrameLayout mFlChartContainer;
	/**
	 * Date whose month or year is charted; it starts at the present in initViews, the arrows move
	 * it, and every load and the period label read it.
	 */
	private Calendar mCurDateCal;
	/** 当前数据类型 */
	private FatscaleResult mResult;

	/**
	 * Family member taken from the Intent; its EHR id keys every database query, and the whole
	 * object is passed to the server request.
	 */
	private T_Phr_BaseInfo mMember;

	/** 仪表盘指示器 */
	private FatscaleDialIndicatorView mIndicatorView;

	/**
	 * Year recorded when initViews ran; year navigation stays within three years either side of
	 * it.
	 */
	int mOriginalYear;

	/** 时间窗口点击事件 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Mode switches set mDateType before updateIndicator so the label uses the new format;
			// mCurDateCal is kept, so switching shows the period that contains the date already
			// selected.
			int id = v.getId();
			if (id == R.id.fat_scale_history_month) {
				mDateType = 2;
				ChangeToMonth(true);
				updateIndicator();
				loadDataAMonth();
			} else if (id == R.id.fat_scale_history_year) {
				mDateType = 1;
				ChangeToMonth(false);
				updateIndicator();
				loadDataAYear();
			} else if (id == R.id.fat_scale_arrow_left) {
				// handleArrowClick moves the calendar and reloads by itself; the label is
				// refreshed afterwards, even when a year bound stopped the move.
				handleArrowClick(true);
				updateIndicator();
			} else if (id == R.id.fat_scale_arrow_right) {
				handleArrowClick(false);
				updateIndicator();
			}
		}
	};

	/**
	 * Highlights the selected period label in blue and greys the other; only colours change here.
	 */
	private void ChangeToMonth(boolean toMonth) {
		if (toMonth) {
			mTvMonth.setTextColor(getResources().getColor(R.color.holo_blue_bright));
			mTvYear.setTextColor(getResources().getColor(R.color.text_gray_depart_item));
		} else {
			mTvYear.setTextColor(getResources().getColor(R.color.holo_blue_bright));
			mTvMonth.setTextColor(getResources().getColor(R.color.text_gray_depart_item));
		}
	}

	/**
	 * 处理左右箭头点击时获取对应指定月份或年份数据
	 * 
	 * @param isLeft
	 */
	private void handleArrowClick(boolean isLeft) {
		if (mDateType == 2) {
			final long dayUnit = 24 * 60 * 60 * 1000;			
			if (isLeft) {
				
				// Stepping back jumps to the 1st of the month and subtracts one day, which lands
				// on the last day of the previous month, e.g. the 15th of March becomes the last
				// day of February whatever its length.
				mCurDateCal.set(Calendar.DAY_OF_MONTH, 1);
				Date firstDayOfMonth = mCurDateCal.getTime();
				
				long finalDayOfLastMonthMillis = firstDayOfMonth.getTime() - dayUnit; 
				mCurDateCal.setTimeInMillis(finalDayOfLastMonthMillis);
			} else {
				// Stepping forward jumps to the last day of the month and adds one day, e.g. the
				// 31st of January becomes the 1st of February, so the day of month is not
				// preserved across moves.
				mCurDateCal.set(Calendar.DAY_OF_MONTH, mCurDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
				Date lastDayOfMonth = mCurDateCal.getTime();
				
				long firtDayOfNextMonthMillis = lastDayOfMonth.getTime() + dayUnit;
				mCurDateCal.setTimeInMillis(firtDayOfNextMonthMillis);
			}
			loadDataAMonth();
		} else {
			if (isLeft) {
				// With original year Y, left stops at Y-3 and right at Y+3; at a bound the
				// calendar is not moved and nothing is reloaded.
				if (mOriginalYear - mCurDateCal.get(Calendar.YEAR) < 3) {
					mCurDateCal.set(Calendar.YEAR, mCurDateCal.get(Calendar.YEAR) - 1);
					loadDataAYear();
				}
			} else {
				if (mCurDateCal.get(Calendar.YEAR) - mOriginalYear < 3) {
					mCurDateCal.set(Calendar.YEAR, mCurDateCal.get(Calendar.YEAR) + 1);
					loadDataAYear();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addHomeButton();
		setContentView(R.layout.activity_fat_scale_history);
		// If no family member or no result is passed, handleIntent throws. The activity then
		// finishes and returns before initViews, which reads mMember and mResult.
		try {
			handleIntent();
		} catch (Exception e) {
			Logger.e(FatscaleHistoryActivity.class.getSimpleName(), "handleIntent", e);
			showToast(R.string.msg_error_common);
			finish();
			return;
		}
		// Order matters: initViews creates mCurDateCal and the views that initEvents and
		// loadDataAMonth use.
		initViews();
		initEvents();
		ChangeToMonth(true);
		loadDataAMonth(); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initEvents() {
		mTvMonth.setOnClickListener(mOnClickListener);
		mTvYear.setOnClickListener(mOnClickListener);
		mIvLeft.setOnClickListener(mOnClickListener);
		mIvRight.setOnClickListener(mOnClickListener);

	}

	/**
	 * 处理Intent
	 */
	private void handleIntent() throws Exception {
		Intent i = getIntent();
		if (i != null) {
			mMember = (T_Phr_BaseInfo) i.getSerializableExtra("key_family_info");
			if (mMember == null) {
				throw new BaseException("家庭成员为空");
			}
			mResult = (FatscaleResult) i.getParcelableExtra("key_result");
			if (mResult == null) {
				throw new BaseException("测量结果为空");
			}
		}
	}

	@Override
	protected void initViews() {
		mTvTitle = (TextView) findViewById(R.id.fat_scale_history_title);
		mTvStandard = (TextView) findViewById(R.id.fat_scale_history_standard);
		mTvYear = (TextView) findViewById(R.id.fat_scale_history_year);
		mTvMonth = (TextView) findViewById(R.id.fat_scale_history_month);
		mTvIndicator = (TextView) findViewById(R.id.fat_scale_indicator_time);

		mTvUnit = (TextView) findViewById(R.id.fat_scale_history_unit);
		mIvLeft = (ImageButton) findViewById(R.id.fat_scale_arrow_left);
		mIvRight = (ImageButton) findViewById(R.id.fat_scale_arrow_right);
		mFlChartContainer = (FrameLayout) findViewById(R.id.fat_scale_history_chart_container);
		mIndicatorView = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_history_indicator);
		// The charted period starts at the current date.
		mCurDateCal = Calendar.getInstance();
		mOriginalYear = mCurDateCal.get(Calendar.YEAR);
		updateIndicator();
		
		// 更新测量结果数据
		if (mResult != null) {
			mHandler = new Handler();

			// The dial gets the measured result half a second after setup instead of immediately,
			// posted through the Handler created on this thread.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mIndicatorView.setMeasureResult(mResult);	
				}
			}, 500);
		}
		// For result types 13 and 10 only, the dial's view type is set to 0, which happens before
		// the delayed result is applied.
		if (mResult.getType() == 13 || mResult.getType() == 10) {
			mIndicatorView.setIndicatorViewType(0);
		}		
		mTvTitle.setText(mResult.getTitle());
		// Title, normal range and unit come straight from the passed result.
		mTvStandard.setText("正常范围：" + mResult.getNormalRange());
		mTvUnit.setText(mResult.getUnit());
	}

	/**
	 * 更新指示器文字内容
	 */
	private void updateIndicator() {
		if (mDateType == 2) {
			// Month mode shows year and month, and year mode shows only the year, both formatted
			// from mCurDateCal.
			mTvIndicator.setText(CommonUtils.phareDateFormat("yyyy年M月", mCurDateCal.getTime()));
		} else {
			mTvIndicator.setText(CommonUtils.phareDateFormat("yyyy年", mCurDateCal.getTime()));
		}
	}

	/**
	 * 载入一个月数据
	 */
	private void loadDataAMonth() {
		// The old chart is removed before loading, so a failed or empty load leaves the container
		// blank.
		clearChart();
		doCancellableAsyncTask(this, getText(R.string.msg_loading_data), new AsyncCallback<List<T_Phr_SignRec>>() {

			@Override
			public List<T_Phr_SignRec> callAsync() throws Exception {
				Logger.d("loadDataAMonth", "callAsync");
				List<T_Phr_SignRec> result = null;
				Date[] dateRange = CommonUtils.getDateRange(mCurDateCal, DBController.DataRange.month);
				// The current month always asks the server and then reads the database; the fresh
				// list wrapper means this branch never returns null.
				if (isQueryNowMonth()) {
					result = new ArrayList<T_Phr_SignRec>();
					List<T_Phr_SignRec> data = SaveDataFromServerThenGetFromDB(dateRange[0], dateRange[1]);
					if (data != null && !data.isEmpty()) {
						result.addAll(data);
					}
				} else {
					// Other months read the database first and only ask the server when nothing is
					// stored for that month.
					result = ExDBController.INSTANCE.getMeasuredSignDataList(mMember.getEhrID(), mResult.getType(), mCurDateCal,
							DBController.DataRange.month);
					if (result == null || result.isEmpty()) {
						result = SaveDataFromServerThenGetFromDB(dateRange[0], dateRange[1]);
					}
				}
				return result;
			}

			@Override
			public void onCallFailed(Exception e) {
				Logger.d("loadDataAMonth", "onCallFailed");
				CommonUtils.showError(FatscaleHistoryActivity.this, e);
			}

			@Override
			public void onPostCall(List<T_Phr_SignRec> result) {
				if (result != null && !result.isEmpty()) {
					mFlChartContainer.removeAllViews();
					// Month charts are wrapped by handleChartView so tapping a point shows its
					// date and value; the container is emptied again before the new chart is
					// added.
					mFlChartContainer.addView(handleChartView(ChartFactory.generateFatScaleHistoryChart(FatscaleHistoryActivity.this, result,
							mResult, mDateType, mCurDateCal)));
				} else {
					showToast(R.string.msg_no_record);
				}
			}
		});
	}

	/**
	 * 从服务器获取数据，并且保存到数据库中，然后从本地库获取
	 */
	private List<T_Phr_SignRec> SaveDataFromServerThenGetFromDB(Date start, Date end) throws Exception {
		List<T_Phr_SignRec> result;
		// The server is queried with the given start and end, but the database read afterwards
		// uses the month of mCurDateCal, so callers pass that month's range.
		result = ExApiCodeTemplate.getSignRecsByFamilyMember(mResult.getType(), start, end, mMember);
		
		// Only non-empty server results are saved, and the database is read either way.
		if (result != null && !result.isEmpty()) {
			ExDBController.INSTANCE.savingSignDatas(result, true);
		}
		result = ExDBController.INSTANCE.getMeasuredSignDataList(mMember.getEhrID(),  mResult.getType(), mCurDateCal,
				DBController.DataRange.month);
		return result;
	}

	/**
	 * 对图表添加点击交互
	 * 
	 * @param chart
	 * @return
	 */
	public View handleChartView(final View chart) {
		// Only GraphicalView charts get the click handler; any other view is returned unchanged.
		if (chart instanceof GraphicalView) {
			final GraphicalView tmp = (GraphicalView) chart;
			tmp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SeriesSelection seriesSelection = tmp.getCurrentSeriesAndPoint();
					if (seriesSelection != null) {
						
						Calendar c = Calendar.getInstance();
						// The point's x value holds epoch milliseconds as a double. It is cut to a
						// long and shown as a day, together with the y value, in a toast.
						c.setTimeInMillis(Double.valueOf(seriesSelection.getXValue()).longValue());
						showToast("[" + CommonUtils.phareDateFormat("yyyy-MM-dd", c.getTime()) + ","
								+ seriesSelection.getValue() + "]");
					}
				}
			});
			return chart;
		}
		return chart;
	}

	/**
	 * 是否是查询当前月
	 * 
	 * @return
	 */
	private boolean isQueryNowMonth() {
		// True only when both year and month match the present; the day is ignored.
		Calendar nowCal = Calendar.getInstance();
		return nowCal.get(Calendar.YEAR) == mCurDateCal.get(Calendar.YEAR)
				&& nowCal.get(Calendar.MONTH) - mCurDateCal.get(Calendar.MONTH) == 0;
	}

	private void clearChart() {
		mFlChartContainer.removeAllViews();
	}

	/**
	 * 加载一年的数据
	 */
	private void loadDataAYear() {
		clearChart();
		doCancellableAsyncTask(this, getText(R.string.msg_loading_data), new AsyncCallback<List<T_Phr_SignRec>>() {

			@Override
			public List<T_Phr_SignRec> callAsync() throws Exception {

				// Year mode reads averaged records for the calendar's year from the database only,
				// with no server fallback.
				return ExDBController.INSTANCE.getAverageSignRecByDataRange(mMember.getEhrID(), mResult.getType(), mCurDateCal, DBController.DataRange.year);
			}

			@Override
			public void onCallFailed(Exception e) {
				CommonUtils.showError(FatscaleHistoryActivity.this, e);
			}

			@Override
			public void onPostCall(List<T_Phr_SignRec> result) {
				if (result != null && !result.isEmpty()) {
					// Unlike month mode, the year chart is added without handleChartView, so
					// tapping its points shows no toast.
					mFlChartContainer.addView(ChartFactory.generateFatScaleHistoryChart(FatscaleHistoryActivity.this, result, mResult, mDateType,
							mCurDateCal));
				} else {
					showToast(R.string.msg_no_record);
				}
			}
		});
	}
}
