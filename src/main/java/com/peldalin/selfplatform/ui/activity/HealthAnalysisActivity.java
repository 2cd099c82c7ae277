/*
 * Shows a family member's sign records for a chosen day, over a week or month range, as either a
 * paged list or a paged chart that the options menu toggles between. Family members are requested
 * 600 ms after creation, and a successful reply fills the spinner and starts the first data load.
 * Every trigger (member selection, range buttons, day picker, page changes, view toggle) ends in
 * loadDataByDateRange. That method fetches records through ExApiCodeTemplate for the current
 * page's sign code and saves them with ExDBController. It then reads per-day averages (chart) or
 * measured lists (list) back and hands them to that page's adapter. The state shared by all these
 * paths is mDayCal, mCurRange, mIsShouldShowChart and the spinner position.
 */
package com.peldalin.selfplatform.ui.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBController.DataRange;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.adapter.HealthAnalysisAdapter;
import com.peldalin.selfplatform.ui.adapter.HealthAnalysisChartAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.dialog.DateTimePickerDialog;
import com.peldalin.selfplatform.ui.view.DateTimePicker;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HealthAnalysisActivity extends BaseActivity {
	private static final String TAG = HealthAnalysisActivity.class.getSimpleName();

	private Spinner mSpFamily;
	private TabPageIndicator mIndicator;
	private TabPageIndicator mIndicatorChart;
	private Button mBtnDay;
	private ViewPager mVpContent;
	private ViewPager mVpContentChart;
	private View mLoaindgView;
	private View mContentLayout;
	private View mContentChartLayout;

	private HealthAnalysisAdapter mContentAdapter;
	private HealthAnalysisChartAdapter mChartAdapter;
	/**
	 * Wraps the same mMemberList instance, so every change to that list must be followed by
	 * notifyDataSetChanged for the spinner to see it.
	 */
	private HealthReportActivity.FamilyMemberAdapter mMemberAdapter;
	private List<T_Phr_BaseInfo> mMemberList = new ArrayList<T_Phr_BaseInfo>();

	/**
	 * Replaced as a whole by updateDayText, never mutated here; the async load reads it off the UI
	 * thread.
	 */
	private Calendar mDayCal;
	/**
	 * Starts at month; only onDateClick changes it.
	 */
	private DataRange mCurRange = DataRange.month;
	/**
	 * True while the list layout is visible, despite the name; loadDataByDateRange reads it to
	 * choose the adapter and the query.
	 */
	boolean mIsShouldShowChart = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_analysis);
		initViews();
		initEvents();

		// No data load is started here; the first one comes from the member request's success
		// callback.
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadFamilyMembersAsync();
			}
		}, 600L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_helath_analysis, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_chart), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_chart) {
			if (mIsShouldShowChart) {
				item.setIcon(R.drawable.ic_format_list);
				mContentLayout.setVisibility(View.GONE);
				mContentChartLayout.setVisibility(View.VISIBLE);
				// Carries the page index across, so the chart opens on the same tab the list was
				// showing.
				mVpContentChart.setCurrentItem(mVpContent.getCurrentItem());

			} else {
				item.setIcon(R.drawable.ic_chart);
				mContentLayout.setVisibility(View.VISIBLE);
				mContentChartLayout.setVisibility(View.GONE);
				mVpContent.setCurrentItem(mVpContentChart.getCurrentItem());
			}
			// Flipped before the load so loadDataByDateRange captures the view that is now visible
			// and fills that adapter.
			mIsShouldShowChart = !mIsShouldShowChart;
			loadDataByDateRange();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mIndicator = (TabPageIndicator) findViewById(R.id.health_analysis_tab);
		mIndicatorChart = (TabPageIndicator) findViewById(R.id.health_analysis_tab_chart);
		mSpFamily = (Spinner) findViewById(R.id.health_analysis_family);
		mBtnDay = (Button) findViewById(R.id.health_analysis_day);
		mVpContent = (ViewPager) findViewById(R.id.health_analysis_content);
		mVpContentChart = (ViewPager) findViewById(R.id.health_analysis_content_chart);
		mLoaindgView = (View) findViewById(R.id.splash_progress_bar);
		mContentLayout = (View) findViewById(R.id.health_analysis_layout);
		mContentChartLayout = (View) findViewById(R.id.health_analysis_chart_layout);

		mContentAdapter = new HealthAnalysisAdapter(getSupportFragmentManager());
		mChartAdapter = new HealthAnalysisChartAdapter(getSupportFragmentManager());
		mVpContentChart.setAdapter(mChartAdapter);
		mVpContent.setAdapter(mContentAdapter);
		mIndicator.setViewPager(mVpContent);
		mIndicatorChart.setViewPager(mVpContentChart);
		// The day starts as today; the button text set here is also part of getLoadKey.
		updateDayText(Calendar.getInstance());

		mMemberAdapter = new HealthReportActivity.FamilyMemberAdapter(this, mMemberList);
		// The spinner starts empty; mMemberList is filled only when the member request returns.
		mSpFamily.setAdapter(mMemberAdapter);
	}

	private void updateDayText(Calendar calendar) {
		mDayCal = calendar;
		mBtnDay.setText(CommonUtils.phareDateFormat("yyyy-MM-dd", mDayCal.getTime()));
	}

	@Override
	protected void initEvents() {
		mSpFamily.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reloads only the current page; the other pages see a new load key and reload
				// when next selected.
				loadDataByDateRange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Pages already loaded for the current range are only refreshed, others are reloaded
		OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
			SparseBooleanArray flagArray = new SparseBooleanArray();
			// Snapshot of the range, member and day at the last reload, compared on each page change;
			// after a change every page is loaded again.
			String mLastKey = getLoadKey();

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// A page seen before is only redrawn while the range, member and day are unchanged;
				// a new page or a change triggers a reload and marks the page as loaded.
				if (!mLastKey.equals(getLoadKey())) {
					mLastKey = getLoadKey();
					flagArray.clear();
				}
				// SparseBooleanArray.append accepts keys in any order, falling back to a normal
				// put when the key is not above the largest one.
				if (flagArray.get(position, false)) {
					// Only redraws from data already in the adapter, without a new query.
					mChartAdapter.notifyDataSetChanged();
				} else {
					loadDataByDateRange();
					flagArray.append(position, true);
				}
			}
		};
		// Chart and list pagers keep separate flag sets and keys, so loading a page in one view
		// does not mark it loaded in the other.
		mIndicatorChart.setOnPageChangeListener(onPageChangeListener);
		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			SparseBooleanArray flagArray = new SparseBooleanArray();
			String mLastKey = getLoadKey();

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				if (!mLastKey.equals(getLoadKey())) {
					mLastKey = getLoadKey();
					flagArray.clear();
				}
				if (flagArray.get(position, false)) {
					mContentAdapter.notifyDataSetChanged();
				} else {
					loadDataByDateRange();
					flagArray.append(position, true);
				}
			}
		});
	}

	/**
	 * What a page's records depend on: the range, the selected member and the day.
	 */
	private String getLoadKey() {
		// The range's string form, the spinner position and the button's day text, joined by
		// commas; for week and member position 1 it reads "week,1," followed by the day text.
		return mCurRange + "," + mSpFamily.getSelectedItemPosition() + "," + mBtnDay.getText();
	}

	private void loadFamilyMembersAsync() {
		ApiCodeTemplate.loadFamilyMembersAsync(this, TAG, null, new RequestCallback<List<T_Phr_BaseInfo>>() {
			@Override
			public void onRequestSuccess(List<T_Phr_BaseInfo> result) {
				// Cleared first so a repeated request replaces the members rather than duplicating
				// them.
				mMemberList.clear();
				if (result != null && !result.isEmpty()) {
					mMemberList.addAll(result);
				}
				mMemberAdapter.notifyDataSetChanged();
				// Loading waits for this point because the load reads the selected member from the
				// spinner.
				loadDataByDateRange();
			}

			@Override
			public void onRequestError(RequestError error) {
				// On failure the current family account is appended as the only fallback entry,
				// and no data load is started from here.
				mMemberList.add(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
				mMemberAdapter.notifyDataSetChanged();

				CommonUtils.showError(HealthAnalysisActivity.this, error.getException());

			}
		});
	}

	/**
	 * Any view other than the week button selects the month range.
	 */
	public void onDateClick(View v) {
		if (v.getId() == R.id.health_analysis_week) {
			mCurRange = DataRange.week;
		} else {
			mCurRange = DataRange.month;
		}
		loadDataByDateRange();
	}

	public void onDayClick(View v) {
		showDayPickerDialog();
	}

	private void loadDataByDateRange() {

		// The view and page are taken when the load starts: its sign code is fetched and its result
		// stored there.
		final boolean listShown = mIsShouldShowChart;
		// Read on the UI thread before the task starts, so a page swipe during the load does not
		// change which page is filled.
		final int page = listShown ? mVpContent.getCurrentItem() : mVpContentChart.getCurrentItem();
		this.doProgressAsyncTask(mLoaindgView, new AsyncCallback<List<List<T_Phr_SignRec>>>() {

			@Override
			public List<List<T_Phr_SignRec>> callAsync() throws Exception {
				// dateRange[0] and dateRange[1] are the start and end of the range around mDayCal,
				// used only for the fetch; the database reads take mDayCal and mCurRange directly.
				Date[] dateRange = CommonUtils.getDateRange(mDayCal, mCurRange);
				List<List<T_Phr_SignRec>> result = new ArrayList<List<T_Phr_SignRec>>();
				int currentSignType = -1;
				if (listShown) {
					currentSignType = mContentAdapter.getSignCode(page);
				} else {
					currentSignType = mChartAdapter.getSignCode(page);
				}
				T_Phr_BaseInfo currentUser = (T_Phr_BaseInfo) mMemberAdapter.getItem(mSpFamily.getSelectedItemPosition());
				// -1 stands for the combined page that shows sign types 2 and 1 together
				if (currentSignType == -1) {
					// Fetched records are written into the local database first, and the result
					// lists below are read back from it rather than taken from the fetch.
					ExDBController.INSTANCE.savingSignDatas(ExApiCodeTemplate.getSignRecsByFamilyMember(2, dateRange[0], dateRange[1], currentUser), true);
					ExDBController.INSTANCE.savingSignDatas(ExApiCodeTemplate.getSignRecsByFamilyMember(1, dateRange[0], dateRange[1], currentUser), true);
					if (!listShown) {
						// Type 2 is added before type 1, so result index 0 holds type 2 and index
						// 1 holds type 1, for the chart and the list alike.
						result.add(ExDBController.INSTANCE.getAverageSignRecPerDay(currentUser.getEhrID(), 2, mDayCal, mCurRange));
						result.add(ExDBController.INSTANCE.getAverageSignRecPerDay(currentUser.getEhrID(), 1, mDayCal, mCurRange));
					} else {
						result.add(ExDBController.INSTANCE.getMeasuredSignDataList(currentUser.getEhrID(), 2, mDayCal, mCurRange));
						result.add(ExDBController.INSTANCE.getMeasuredSignDataList(currentUser.getEhrID(), 1, mDayCal, mCurRange));
					}
				} else {
					ExDBController.INSTANCE.savingSignDatas(ExApiCodeTemplate
							.getSignRecsByFamilyMember(currentSignType, dateRange[0], dateRange[1], currentUser), true);
					// The chart receives per-day averages, while the list receives the measured
					// records.
					if (!listShown) {
						result.add(ExDBController.INSTANCE.getAverageSignRecPerDay(currentUser.getEhrID(),
								currentSignType, mDayCal, mCurRange));
					} else {
						result.add(ExDBController.INSTANCE.getMeasuredSignDataList(currentUser.getEhrID(),
								currentSignType, mDayCal, mCurRange));

					}
				}
				// Holds two lists for the combined page and one for any other sign code.
				return result;
			}

			@Override
			public void onPostCall(List<List<T_Phr_SignRec>> result) {
				// Uses the captured listShown and page, so toggling the view mid-load still
				// delivers the result to the adapter and page that started it.
				if (listShown) {
					mContentAdapter.updateDataSet(result, mCurRange, page);
				} else {
					mChartAdapter.updateDataSet(result, mCurRange, page);
				}
			}

			@Override
			public void onCallFailed(Exception exception) {
				// Failures are logged and shown; no adapter is updated, so the page keeps its
				// earlier data.
				Logger.e(TAG, "loadDataByDateRange#onCallFailed", exception);
				CommonUtils.showError(HealthAnalysisActivity.this, exception);
			}
		});
	}

	private void showDayPickerDialog() {
		// Date-only mode, since only the day is used.
		final DateTimePickerDialog dtpDlg = new DateTimePickerDialog(this, DateTimePicker.Mode.date);
		dtpDlg.setTitle("选择日期");
		dtpDlg.setLeftButton(getString(R.string.dialog_cancel), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dtpDlg.setRightButton(getString(R.string.dialog_cofirm), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirm stores the picked day and reloads the current page; cancel only
				// dismisses and leaves mDayCal unchanged.
				updateDayText(dtpDlg.getCurrentDate());
				loadDataByDateRange();
				dialog.dismiss();
			}
		});
		dtpDlg.show();
	}
}
