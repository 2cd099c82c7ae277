/*
 * Shows a health report for one family member at a time. It uses a spinner of family members, a
 * body-fat view, vital-sign text fields, a score and a result message, and a head icon managed by
 * PickImage. Shortly after onCreate, a handler message takes the family list from the app memory
 * cache, or loads it in a background task: from the network when the service is available,
 * otherwise from the local database. It then loads the first member's report. Choosing a spinner
 * item loads that member's report and swaps the head icon, and failed loads show a retry button.
 * The handler, the background task, the spinner listener and the retry button all share
 * mPhrBaseInfoList, and spinner positions index into it.
 */
package com.peldalin.selfplatform.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.cache.AppMemoryCache;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.common.utils.PickImage;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.beans.HealthReport;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.view.BodyReportView;
import com.peldalin.selfplatform.ui.view.CircleImageView;

import java.util.List;

public class HealthReportActivity extends BaseActivity{
	private static final String TAG = HealthReportActivity.class.getSimpleName();

	private View mProgressBar = null;
	private Button mBtnRetry = null;

	private BodyReportView mBodyReportView = null;
	private TextView mHeartrateValue = null;
	private TextView mHeartrateDate = null;
	private TextView mBloodpressureValue = null;
	private TextView mBloodpressureDate = null;
	private TextView mBloodoxyenValue = null;
	private TextView mBloodoxyenDate = null;
	private TextView mWeightValue = null;
	private TextView mWeightDate = null;
	private TextView mHeightValue = null;
	private TextView mHeightDate = null;
	private LinearLayout mllHealthReport = null;
	private TextView mScore = null;
	private TextView mResult = null;

	private AppMemoryCache mCache = null;

	private Spinner mFamilySpinner = null;
	private CircleImageView mHeadIcon = null;
	private PickImage mPickImage = null;

	/**
	 * Assigned from the cache in the handler or on the worker thread in doInBackground; it must be
	 * the same list the spinner adapter shows, or positions will not line up.
	 */
	private List<T_Phr_BaseInfo> mPhrBaseInfoList = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_report);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
		initEvents();
		// mHandler is created in initViews, so this must come after initViews(); the 300 ms delay
		// posts the first load once the views and listeners are set up.
		mHandler.sendEmptyMessageDelayed(131073,300);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initViews() {

		mProgressBar = findViewById(R.id.health_report_pb_loading);
		mBtnRetry = (Button)findViewById(R.id.health_report_pb_retry);

		mCache = GlobalSettings.INSTANCE.getAppMemoryCache();
		mFamilySpinner = (Spinner)findViewById(R.id.health_report_name);
		mBodyReportView = (BodyReportView)findViewById(R.id.health_report_body);
		mHeartrateValue = (TextView)findViewById(R.id.health_report_heartrate_value);
		mHeartrateDate = (TextView)findViewById(R.id.health_report_heartrate_date);
		mBloodpressureValue = (TextView)findViewById(R.id.health_report_bloodpressure_value);
		mBloodpressureDate = (TextView)findViewById(R.id.health_report_bloodpressure_date);
		mBloodoxyenValue = (TextView)findViewById(R.id.health_report_bloodoxyen_value);
		mBloodoxyenDate = (TextView)findViewById(R.id.health_report_bloodoxyen_date);
		mWeightValue = (TextView)findViewById(R.id.health_report_weight_value);
		mWeightDate = (TextView)findViewById(R.id.health_report_weight_date);
		mHeightValue = (TextView)findViewById(R.id.health_report_height_value);
		mHeightDate = (TextView)findViewById(R.id.health_report_height_date);

		mllHealthReport = (LinearLayout)findViewById(R.id.health_report);
		mScore = (TextView)findViewById(R.id.health_report_score);
		mResult = (TextView)findViewById(R.id.health_report_result);

		mHeadIcon = (CircleImageView)findViewById(R.id.health_report_headIcon);
		// Starts bound to the signed-in user's EHR id; the spinner listener later rebinds it to
		// the selected member so the icon and picked images follow the selection.
		mPickImage = new PickImage(HealthReportActivity.this,GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
		mHeadIcon.setOnClickListener(mPickImage);
		mHeadIcon.setImageBitmap(mPickImage.getImage());

		// Created from onCreate, so the handler uses the main thread's looper and its messages may
		// touch views; returning false leaves the message to the default handling as well.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 131073:
						// An empty cached list is handled like a cache miss and triggers a fresh
						// family load; a non-empty one fills the spinner and loads the report for
						// position 0.
						if(mCache.containsKey("key_family_info")) {
							mPhrBaseInfoList = (List<T_Phr_BaseInfo>) mCache.get("key_family_info");
							if(mPhrBaseInfoList.isEmpty()){
								loadFamilyAsync();
							}else{
								FamilyMemberAdapter memAdapter = new FamilyMemberAdapter(HealthReportActivity.this,mPhrBaseInfoList);
								mFamilySpinner.setAdapter(memAdapter);
								loadHealthReportAsync(mPhrBaseInfoList.get(0));
							}
						}else{
							loadFamilyAsync();
						}
						break;
				}
				return false;
			}
		});
	}

	@Override
	protected void initEvents() {
		mFamilySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position comes from the adapter built on mPhrBaseInfoList, so this lookup
				// relies on both holding the same list.
				loadHealthReportAsync(mPhrBaseInfoList.get(position));
				mPickImage.setEhrId(mPhrBaseInfoList.get(position).getEhrID());
				mHeadIcon.setImageBitmap(mPickImage.getImage());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry chooses what failed. With no cached family list it reloads the family.
				// Otherwise it reloads the selected member's report, which needs mPhrBaseInfoList
				// to hold that cached list.
				if(!mCache.containsKey("key_family_info")){
					loadFamilyAsync();
				}else{
					loadHealthReportAsync(mPhrBaseInfoList.get(mFamilySpinner.getSelectedItemPosition()));
				}
				mBtnRetry.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to PickImage along with the icon view, so a newly picked image can be
		// shown in place.
		mPickImage.onActivityResult(mHeadIcon, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the slide-out animation after the default back handling finishes the activity.
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Closes with the same slide animation as the back button; the call below still
				// runs for every item.
				finish(R.anim.push_right_in, R.anim.push_right_out);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadFamilyAsync(){
		ApiCodeTemplate.loadFamilyMembersAsync(this,TAG,mProgressBar,new RequestCallback<List<T_Phr_BaseInfo>>() {
			@Override
			public void onRequestSuccess(List<T_Phr_BaseInfo> result) {

			}

			@Override
			public void onRequestError(RequestError error) {

			}
		});
		// onPreExecute and onPostExecute run on the main thread and may touch views;
		// doInBackground runs on a worker thread and only assigns the list and writes to the cache
		// and database.
		new AsyncTask<Void,Void,List<T_Phr_BaseInfo>>(){

			@Override
			protected void onPreExecute() {
				mProgressBar.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected List<T_Phr_BaseInfo> doInBackground(Void... params) {
				try {
					if(NetworkUtil.isServiceAvaliable(HealthReportActivity.this)){
						mPhrBaseInfoList = ApiCodeTemplate.getFamilyMembers();
						// Kept locally for the offline case below.
						DBHelper.getSingleInstance().saveBaseInfoList(GlobalSettings.INSTANCE.getCurrentUser().getUserId(), mPhrBaseInfoList);
					}else{
						mPhrBaseInfoList = ExDBController.INSTANCE.getFamilyMembers(GlobalSettings.INSTANCE.getCurrentUser().getUserId());
					}
					// Null or empty results are not cached, so the retry button's cache check
					// still misses and reloads the family rather than indexing an empty list.
					if(mPhrBaseInfoList==null || mPhrBaseInfoList.isEmpty()){
						return mPhrBaseInfoList;
					}
					mCache.put("key_family_info",mPhrBaseInfoList);
					return mPhrBaseInfoList;
				} catch (Exception e) {
					Logger.e(TAG, "doInBackground", e);
				}
				return  null;
			}

			@Override
			protected void onPostExecute(List<T_Phr_BaseInfo> tPhrBaseInfos) {
				// The adapter is set even when the list is null; getCount then reports zero, so
				// the spinner is simply empty.
				FamilyMemberAdapter memAdapter = new FamilyMemberAdapter(HealthReportActivity.this,mPhrBaseInfoList);
				mFamilySpinner.setAdapter(memAdapter);
				// For example, zero members returned gives a visible retry button and a toast,
				// while three members show the report area and load member 0's report.
				if(tPhrBaseInfos == null || tPhrBaseInfos.isEmpty()){
					mBtnRetry.setVisibility(View.VISIBLE);
					showToast("没有获取到数据");
				}else{
					mllHealthReport.setVisibility(View.VISIBLE);
					loadHealthReportAsync(tPhrBaseInfos.get(0));
				}
				mProgressBar.setVisibility(View.GONE);
				super.onPostExecute(tPhrBaseInfos);
			}
		}.execute();
	}

	/**
	 * 获取体检报告
	 * @param baseinfo
	 */
	private void loadHealthReportAsync(T_Phr_BaseInfo baseinfo){
		// Hides a retry button left over from an earlier failure before the new request starts.
		if(mBtnRetry.isShown()){
			mBtnRetry.setVisibility(View.GONE);
		}
		ExApiCodeTemplate.loadHealthReportAsync(TAG, mProgressBar, baseinfo, new RequestCallback<HealthReport>() {
			@Override
			public void onRequestSuccess(HealthReport result) {
				// The early return skips the final line, so retry is shown only for a null report
				// or an exception while filling the views.
				if(result != null){
					try {
						mllHealthReport.setVisibility(View.VISIBLE);
						setHealthReportValue(result);
						setRetryVisible(View.GONE);
						return;
					} catch (Exception e) {
						Logger.e(TAG,"onPostCall",e);
					}
				}
				setRetryVisible(View.VISIBLE);
			}

			@Override
			public void onRequestError(RequestError error) {
				setRetryVisible(View.VISIBLE);
			}
		});
	}

	private void setHealthReportValue(HealthReport report) throws Exception {
		HealthReport.HealthReportData reportData = report.getRecData();
		// Float.parseFloat throws on a null or non-numeric string, and the caller catches that and
		// shows retry; body fat is truncated to an int (for example "23.7" becomes 23) while BMI
		// stays a float.
		mBodyReportView.setBodyFatValue((int) Float.parseFloat(reportData.getBodyFat()), Float.parseFloat(reportData.getBMI()));
		mHeartrateValue.setText(reportData.getHeartRate() + "\n" + reportData.getHeartRateUnit());
		mBloodpressureValue.setText(reportData.getSystolicPressure() + "/" + reportData.getDiastolicPressure() + "\n" + reportData.getSystolicPressureUnit());
		mBloodoxyenValue.setText(reportData.getBloodOxygen() + "\n" + reportData.getBloodOxygenUnit());
		// Weight and height put the unit directly after the number, while the vitals above put it
		// on a second line.
		mWeightValue.setText(reportData.getWeight() + reportData.getWeightUnit());
		mHeightValue.setText(reportData.getStature() + reportData.getStatureUnit());
		mScore.setText(report.getScore());
		mResult.setText(report.getMsg());
	}

	private void setRetryVisible(int visible){
		mBtnRetry.setVisibility(visible);
	}

	/**
	 * A static nested class, so it holds no implicit reference to the activity; its only context
	 * is the one passed in.
	 */
	public static class FamilyMemberAdapter extends BaseAdapter {
		private Context mContext = null;
		private List<T_Phr_BaseInfo> mList = null;

		public FamilyMemberAdapter(Context pContext, List<T_Phr_BaseInfo> pList){
			mContext = pContext;
			mList = pList;
		}

		@Override
		public int getCount() {
			// the list is null when loading the family members failed
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are plain positions, so they carry no identity of the member.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused; a null parent
			// means the layout's root layout parameters are not applied.
			View view = LayoutInflater.from(mContext).inflate(R.layout.family_member_spinner_item, null);
			if (view != null) {
				TextView nickName = (TextView) view.findViewById(R.id.nickName);
				TextView realName = (TextView) view.findViewById(R.id.realName);
				// The signed-in user's own entry gets the fixed self label; other members show
				// their alias, or their name when the alias is null, and the second field always
				// shows the name.
				if (GlobalSettings.INSTANCE.getCurrentUser().getEhrId().equals(mList.get(position).getEhrID())) {
					nickName.setText("本人");
				} else {
					if(mList.get(position).getAlias()==null){
						nickName.setText(mList.get(position).getName());
					}else{
						nickName.setText(mList.get(position).getAlias());
					}
				}
				realName.setText(mList.get(position).getName());
			}
			return view;
		}
	}


}
