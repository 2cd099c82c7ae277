/*
 * Shows one blood-pressure reading passed in as raw bytes and saves it as health sign records.
 * initViews takes the byte array stored under "key_bp_result". handleResult turns its first three
 * bytes into systolic, diastolic and heart-rate numbers, writes them and the current time into the
 * views, and flashes one of six coloured band indicators. doSave later reads those same view texts
 * back and builds three records that share one group id. It either uploads them and stores the
 * server's copies or, with no service available, stores them locally.
 */
package com.peldalin.selfplatform.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.HealthCommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BPCollectResultActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = BPCollectResultActivity.class
			.getSimpleName();

	private TextView mTvTime = null;
	private TextView mTvSystolic = null;
	private TextView mTvDiastolic = null;
	private TextView mTvHeartBeat = null;

	private TextView mTvReTest = null;
	private TextView mTvSave = null;

	/**
	 * Six band indicators, green 1 for the lowest readings up to red 6 for the highest;
	 * handleResult animates exactly one of them.
	 */
	private ImageView mIvRed6 = null;
	private ImageView mIvRed5 = null;
	private ImageView mIvYellow4 = null;
	private ImageView mIvYellow3 = null;
	private ImageView mIvGreen2 = null;
	private ImageView mIvGreen1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bp_result);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mTvTime = (TextView) findViewById(R.id.bp_result_time);
		mTvSystolic = (TextView) findViewById(R.id.bp_result_systolic);
		mTvDiastolic = (TextView) findViewById(R.id.bp_result_diastolic);
		mTvHeartBeat = (TextView) findViewById(R.id.bp_result_heart_beat);

		mTvReTest = (TextView) findViewById(R.id.bp_result_reTest);
		mTvSave = (TextView) findViewById(R.id.bp_result_save);

		mIvRed6 = (ImageView) findViewById(R.id.bp_result_red_6);
		mIvRed5 = (ImageView) findViewById(R.id.bp_result_red_5);
		mIvYellow4 = (ImageView) findViewById(R.id.bp_result_yellow_4);
		mIvYellow3 = (ImageView) findViewById(R.id.bp_result_yellow_3);
		mIvGreen2 = (ImageView) findViewById(R.id.bp_result_green_2);
		mIvGreen1 = (ImageView) findViewById(R.id.bp_result_green_1);

		// Without this extra handleResult is not run, so no band is chosen and the views keep
		// their layout text.
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("key_bp_result")) {
			handleResult(b.getByteArray("key_bp_result"));
		}

	}

	/**
	 * 显示动画
	 * 
	 * @param target
	 * @param index
	 */
	private void startAnimation(ImageView target, int index) {
		// Only the chosen indicator gets the glitter animation; setColor then tints both pressure
		// numbers, so the image and index passed together must name the same band.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.glitter);
		target.startAnimation(anim);
		setColor(index);
	}

	/**
	 * 设置颜色
	 * 
	 * @param index
	 */
	private void setColor(int index) {
		int color;
		// Colours run from dark green at index 0 to red at index 5, matching the band indices used
		// in handleResult; an index outside 0..5 throws ArrayIndexOutOfBoundsException.
		String[] colors = { "#1d9a00", "#2ae000", "#fff21c", "#ffc96b",
				"#ff6d6d", "#ff0000" };
		color = Color.parseColor(colors[index]);
		mTvDiastolic.setTextColor(color);
		mTvSystolic.setTextColor(color);
	}

	/**
	 * 处理返回数据
	 * 
	 * @param data
	 */
	private void handleResult(byte[] data) {
		int sysData, diasData, heartBeat;
		// Java bytes are signed, so a negative byte is shifted by 256 to read it as 0..255; for
		// example byte -100 becomes 156. data must hold at least three bytes.
		if (data[0] < 0) {
			sysData = data[0] + 256;
		} else {
			sysData = data[0];
		}
		if (data[1] < 0) {
			diasData = data[1] + 256;
		} else {
			diasData = data[1];
		}
		if (data[2] < 0) {
			heartBeat = data[2] + 256;
		} else {
			heartBeat = data[2];
		}

		// The timestamp is the phone's clock when the result is shown, not a time sent by the
		// device, and doSave stores this text as the record time.
		mTvTime.setText(CommonUtils.phareDateFormat("yyyy年MM月dd日 HH:mm:ss",
				new Date()));
		mTvSystolic.setText(String.valueOf(sysData));
		mTvDiastolic.setText(String.valueOf(diasData));
		mTvHeartBeat.setText(String.valueOf(heartBeat));

		// The bands are tested in order and the first match wins. Green 1 needs both values low.
		// Red 6 needs either value above its limit, so 190/95 and 200/70 give index 5; any other
		// high reading falls to red 5.
		if ((sysData < 120) && (diasData < 80)) {
			startAnimation(mIvGreen1, 0);

		} else if ((sysData <= 130) && (diasData <= 85)) {
			// Example: 125/82 fails the first test because 125 is not below 120, but passes this
			// one, giving green 2, index 1.
			startAnimation(mIvGreen2, 1);

		} else if ((sysData <= 140) && (diasData <= 90)) {
			startAnimation(mIvYellow3, 2);

		} else if ((sysData <= 160) && (diasData <= 100)) {
			// Example: 140/95 lands here because 95 is above 90, even though 140 alone would fit
			// yellow 3; 140 ≤ 160 and 95 ≤ 100 give index 3.
			startAnimation(mIvYellow4, 3);

		} else if ((sysData > 180) || (diasData > 110)) {
			startAnimation(mIvRed6, 5);

		} else {
			startAnimation(mIvRed5, 4);

		}

	}

	@Override
	protected void initEvents() {
		mTvReTest.setOnClickListener(this);
		mTvSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bp_result_reTest:
			// Retest only closes this page with the zoom animations; nothing is saved.
			finish(R.anim.zoom_enter, R.anim.zoom_exit);
			break;
		case R.id.bp_result_save:
			doSave();
			break;
		default:
			break;
		}
	}

	private void doSave() {
		doCancellableAsyncTask(this, getText(R.string.msg_upload_loading),
				new AsyncCallback<Boolean>() {
					// Set by callAsync when no service is reachable and read by onPostCall to add
					// the offline notice.
					boolean isOffData = false;

					@Override
					public Boolean callAsync() throws Exception {

						List<T_Phr_SignRec> list = new LinkedList<T_Phr_SignRec>();

						// One random group id ties the three records of this reading together.
						String groupId = UUID.randomUUID().toString();
						// The values are read back from the displayed text, so this relies on
						// handleResult having filled the views. Diastolic uses SIGNCODES[0],
						// systolic [1] and heart rate [2].
						list.add(HealthCommonUtils.generateADemoSign(mTvTime
								.getText().toString(), DBHelper.SIGNCODES[0],
								mTvDiastolic.getText().toString(),
								android.os.Build.MODEL, groupId));
						list.add(HealthCommonUtils.generateADemoSign(mTvTime
								.getText().toString(), DBHelper.SIGNCODES[1],
								mTvSystolic.getText().toString(),
								android.os.Build.MODEL, groupId));
						list.add(HealthCommonUtils.generateADemoSign(mTvTime
								.getText().toString(), DBHelper.SIGNCODES[2],
								mTvHeartBeat.getText().toString(),
								android.os.Build.MODEL, groupId));

						Boolean b;
						// Online, the records are uploaded and marked with flag true, and the list
						// the server returns is what gets stored; the result is true once no
						// exception was thrown.
						if (NetworkUtil.isServiceAvaliable(BPCollectResultActivity.this)) {
							List<T_Phr_SignRec> fromServerList = ExApiCodeTemplate
									.uploadSignRec(list);
							ExDBController.updateFlag(list, true);
							ExDBController.INSTANCE.savingSignDatas(
									fromServerList, true);

							b = true;
						} else {
							// Offline, the local list is marked with flag false and stored, and
							// the result is whatever the save reports.
							isOffData = true;
							ExDBController.updateFlag(list, false);
							b = ExDBController.INSTANCE.savingSignDatas(list,
									true);
						}

						return b;
					}

					@Override
					public void onPostCall(Boolean result) {
						// A null or false result shows the save error; on success the offline
						// notice, if any, comes before the success toast. The page finishes in
						// both cases.
						if (result == null || !result) {
							showToast(R.string.msg_error_save);
						} else {
							if (isOffData) {
								showToast(R.string.msg_save_offline);
							}
							showToast(R.string.msg_save_success);
						}

						finish(R.anim.zoom_enter, R.anim.zoom_exit);
					}

					@Override
					public void onCallFailed(Exception exception) {
						// An exception from callAsync lands here; unlike onPostCall, this path
						// does not finish the page.
						showToast(R.string.msg_error_save_offline);
						Logger.e(TAG, "doSave#onCallFailed=> ", exception);
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back uses the push-right transition, the same pair the home button passes to finish.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish(R.anim.push_right_in, R.anim.push_right_out);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
