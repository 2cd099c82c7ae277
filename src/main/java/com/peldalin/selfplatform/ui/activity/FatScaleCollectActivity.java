/*
 * Runs the body-fat scale measurement screen. It binds a Bluetooth LE service, scans for a device
 * named VScale, connects through the service, and then reacts to the messages the service posts to
 * mHandler. Live readings update the value text, and a finished measurement is decoded into eight
 * rows shown by the inner adapter. The save button stores weight, fat rate and the user's height
 * as three linked sign records. The show* helpers set panel visibility, while mScanning,
 * mConnected and mIsStartClicked carry state between the scan callback, the scan timeout and the
 * handler.
 */
package com.peldalin.selfplatform.ui.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.HealthCommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.BluetoothLeService;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FatScaleCollectActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = FatScaleCollectActivity.class.getSimpleName();

	private LinearLayout mLlReConnect = null;
	private LinearLayout mLlReLoading = null;
	private ImageView mIvReloading = null;
	private TextView mTvReloadHint = null;
	private Button mBtnReConnect = null;

	private Button mBtnStart = null;
	private Button mBtnReset = null;
	private Button mBtnSaveData = null;
	private TextView mTvValue = null;
	private LinearLayout mLlOverSelect = null;
	private ListView mLvResultListview = null;
	private LinearLayout mLlStart = null;

	private TestResultListAdapter mTestResultListAdapter;
	/**
	 * Rows of the result list, each a map with the keys name, value and result; showResult
	 * rebuilds it and the adapter reads it directly.
	 */
	private ArrayList<HashMap<String, String>> mTestResultItemList;

	/**
	 * Set by the start button or a start-test message, and cleared by the first response message
	 * that follows.
	 */
	private boolean mIsStartClicked = false;
	private boolean mIsStopClicked = false;

	/**
	 * Formatted by showResult and read by doSaveData when the records are built.
	 */
	private String mStrResultWeight;
	private String mStrResultFat;

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * True while a scan may still connect; a successful connect or the scan timeout clears it.
	 */
	private boolean mScanning = true;
	private boolean mConnected = false;
	/**
	 * Whether the user was asked to switch Bluetooth on, so that the screen, started again when the
	 * answer comes back, does not ask twice.
	 */
	private boolean mAskedBluetooth = false;
	/**
	 * Built during field initialisation on the main thread, so this callback runs on the main
	 * looper and can change views directly. The service can only post here after the scan callback
	 * has passed it this handler through setHandler.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothLeService.MESSAGE_READ:
				Logger.i(TAG, "MESSAGE_READ");
				showData((byte[]) msg.obj);
				break;

			case BluetoothLeService.MESSAGE_FINISH:
				Logger.i(TAG, "MESSAGE_FINISHED");
				showResult((byte[]) msg.obj);
				break;

			// Only the first response after a start goes to handleResponse, because the flag is
			// cleared right after it.
			case BluetoothLeService.MESSAGE_RESPONSE:
				if (mIsStartClicked) {
					handleResponse((byte[]) msg.obj);
					mIsStartClicked = false;
				} else if (mIsStopClicked) {
					resetStart();
				}
				break;

			// Setting the flag here as well means the next response (MESSAGE_RESPONSE) is treated as the
			// start reply, even when the test was not started from this screen's button.
			case BluetoothLeService.MESSAGE_START_TEST:
				setValue("测试中...");
				mIsStartClicked = true;
				break;
			// Error and disconnect are handled the same way: the connection is marked lost and
			// only the reconnect panel stays visible. Because mConnected is false, the next
			// onStart scans again.
			case BluetoothLeService.MESSAGE_ERROR:
				mConnected = false;
				showOperation(false);
				showReloading(false);
				showReConnect(true);
				showStartBtn(false);
				break;
			case BluetoothLeService.MESSAGE_STATE_DISCONNECTED:
				mConnected = false;
				showOperation(false);
				showReloading(false);
				showReConnect(true);
				showStartBtn(false);
				break;
			// Only the flag is set here; the start button appears later, when services are
			// discovered.
			case BluetoothLeService.MESSAGE_STATE_CONNECTED:
				mConnected = true;
				break;
			case BluetoothLeService.MESSAGE_STATE_DISCOVERED:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showOperation(false);
						mTvReloadHint.setText("点击开始测试");
						showReloading(false);
						showReConnect(false);
						showStartBtn(true);
					}
				});

				break;
			// Hides the progress, reconnect and start panels but leaves the value text as last
			// set.
			case BluetoothLeService.MESSAGE_FINISH_WEIGHT:
				showReloading(false);
				showReConnect(false);
				showStartBtn(false);
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Last live weight accepted by showData. It starts at 0, so the first accepted reading must be
	 * between 1 and 49.
	 */
	private int lastValue = 0;
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.e(TAG, "onServiceConnected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize closes the screen at once.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Returns to the idle state: all panels and the result list are hidden and the value text
	 * shows its prompt again. The start panel is only shown again by a services-discovered
	 * message.
	 */
	private void resetStart() {
		showOperation(false);
		showReloading(false);
		showReConnect(false);
		showStartBtn(false);
		showTestResult(false);
		setValue("请开始测试");
	}

	private void handleResponse(byte[] value) {
		// The reply counts as success only when both of the first two bytes are zero; the value
		// text is then reset to 0, and any other reply is ignored.
		if (((value[0] | value[1])) == 0) {
			showToast("开始测量!");
			setValue(String.valueOf(0));
		}
	}

	/**
	 * Decodes the finished-measurement packet, which must hold at least 19 bytes. Each 16-bit
	 * field is big-endian, masked with 0xff so a negative byte reads as 128..255, and divided by
	 * 10: bytes 0x02,0x9E give 2*256+158 = 670, shown as 67.0. Visceral fat is a single byte, and
	 * calorie is an unscaled 16-bit number.
	 */
	private void showResult(byte[] value) {
		// <weight>
		int intOriginalWeightValue = (value[4] & 0xff);
		intOriginalWeightValue = intOriginalWeightValue << 8;
		intOriginalWeightValue += (value[5] & 0xff);

		float fWeigh = intOriginalWeightValue / 10.0f;

		// <body fat>
		int intOriginalBodyFatValue = (value[6] & 0xff);
		intOriginalBodyFatValue = intOriginalBodyFatValue << 8;
		float fBodyFat = (intOriginalBodyFatValue + (value[7] & 0xff)) / 10.0f;

		// <water>
		int intOriginalWaterValue = (value[8] & 0xff);
		intOriginalWaterValue = intOriginalWaterValue << 8;
		intOriginalWaterValue += (value[9] & 0xff);
		float fWaterValue = intOriginalWaterValue / 10.0f;

		// <bone>
		int intOriginalBoneValue = (value[10] & 0xff);
		intOriginalBoneValue = intOriginalBoneValue << 8;
		intOriginalBoneValue += (value[11] & 0xff);

		float fBone = intOriginalBoneValue / 10.0f;

		// <muscle>
		int intOriginalMuscleValue = (value[12] & 0xff);
		intOriginalMuscleValue = intOriginalMuscleValue << 8;
		intOriginalMuscleValue += (value[13] & 0xff);

		float fMuscle = intOriginalMuscleValue / 10.0f;

		// <visceral muscle>
		int intVisceralFat = (value[14] & 0xff);
		// <calorie>
		int intOriginalCalorieValue = (value[15] & 0xff);
		intOriginalCalorieValue = intOriginalCalorieValue << 8;
		intOriginalCalorieValue += (value[16] & 0xff);

		// <bmi>
		int intBMI = (value[17] & 0xff);
		intBMI = intBMI << 8;
		float fBMI = (intBMI + (value[18] & 0xff)) / 10.0f;

		// Format to 0.0;
		DecimalFormat fnum = new DecimalFormat("##0.0");
		// Used for the log line only; the displayed rows are built separately below. fnum also
		// prints integers with one decimal, so a visceral value of 10 reads 10.0.
		String info = 	"体重:" + fnum.format(fWeigh) + "; "
						+ "脂肪:" + fnum.format(fBodyFat) + "; "
						+ "水分:" + fnum.format(fWaterValue) + "; " 
						+ "骨骼:" + fnum.format(fBone) + "; " 
						+ "肌肉:" + fnum.format(fMuscle) + "; " 
						+ "内脏脂肪:" + fnum.format(intVisceralFat) + "; " 
						+ "卡路里:" + fnum.format(intOriginalCalorieValue) + "; " 
						+ "BMI:" + fnum.format(fBMI);

		Logger.d(TAG, info);

		// Set temp values
		mStrResultWeight = fnum.format(fWeigh);
		// Kept as formatted strings because doSaveData passes them straight into the sign records.
		mStrResultFat = fnum.format(fBodyFat);

		// Clearing first makes a repeated result replace the rows instead of appending to them.
		mTestResultItemList.clear();
		HashMap<String, String> itemWeight = new HashMap<String, String>();
		itemWeight.put("name", "体重(kg)");
		itemWeight.put("value", fnum.format(fWeigh));
		itemWeight.put("result", "正常");
		mTestResultItemList.add(itemWeight);

		HashMap<String, String> itemBodyFat = new HashMap<String, String>();
		itemBodyFat.put("name", "脂肪(%)");
		itemBodyFat.put("value", fnum.format(fBodyFat));
		// Each rating uses strict comparisons, so a value exactly on a limit, such as a fat rate
		// of exactly 13.0, gets the middle rating.
		if (fBodyFat < 13.0) {
			itemBodyFat.put("result", "偏瘦");
		} else if (fBodyFat > 18.4) {
			itemBodyFat.put("result", "偏胖");
		} else {
			itemBodyFat.put("result", "正常");
		}
		mTestResultItemList.add(itemBodyFat);

		HashMap<String, String> itemWaterValue = new HashMap<String, String>();
		itemWaterValue.put("name", "水分(%)");
		itemWaterValue.put("value", fnum.format(fWaterValue));
		if (fWaterValue < 56.0) {
			itemWaterValue.put("result", "低");
		} else if (fWaterValue > 61.0) {
			itemWaterValue.put("result", "高");
		} else {
			itemWaterValue.put("result", "正常");
		}
		mTestResultItemList.add(itemWaterValue);

		HashMap<String, String> itemBone = new HashMap<String, String>();
		itemBone.put("name", "骨骼");
		itemBone.put("value", fnum.format(fBone));
		if (fBone < 0.5) {
			itemBone.put("result", "低");
		} else if (fBone > 7.5) {
			itemBone.put("result", "高");
		} else {
			itemBone.put("result", "正常");
		}
		mTestResultItemList.add(itemBone);

		HashMap<String, String> itemMuscle = new HashMap<String, String>();
		itemMuscle.put("name", "肌肉");
		itemMuscle.put("value", fnum.format(fMuscle));
		if (fMuscle < 30.0) {
			itemMuscle.put("result", "低");
		} else if (fMuscle > 34.0) {
			itemMuscle.put("result", "高");
		} else {
			itemMuscle.put("result", "正常");
		}
		mTestResultItemList.add(itemMuscle);

		HashMap<String, String> itemVisceralFat = new HashMap<String, String>();
		itemVisceralFat.put("name", "内脏脂肪");
		itemVisceralFat.put("value", fnum.format(intVisceralFat));
		if (intVisceralFat < 9) {
			itemVisceralFat.put("result", "低");
		} else if (intVisceralFat > 14) {
			itemVisceralFat.put("result", "高");
		} else {
			itemVisceralFat.put("result", "正常");
		}
		mTestResultItemList.add(itemVisceralFat);

		HashMap<String, String> itemCalorie = new HashMap<String, String>();
		itemCalorie.put("name", "卡路里");
		itemCalorie.put("value", fnum.format(intOriginalCalorieValue));
		// Calorie is rated against the single value 1561, and the text carries the percentage
		// distance from it. For 1400 the percentage is 100*161/1561 = 10.3, so the text is the low
		// prefix followed by 10.3%. Only exactly 1561 gets the middle rating.
		if (intOriginalCalorieValue < 1561) {
			// 少了百分之多少
			float fpercent = 100 * (1561 - intOriginalCalorieValue) / (float) 1561;
			itemCalorie.put("result", "偏低" + fnum.format(fpercent) + "%");
		} else if (intOriginalCalorieValue > 1561) {
			// 多了百分之多少
			float fpercent = 100 * (intOriginalCalorieValue - 1561) / (float) 1561;
			itemCalorie.put("result", "超过" + fnum.format(fpercent) + "%");
		} else {
			itemCalorie.put("result", "正常");
		}
		mTestResultItemList.add(itemCalorie);

		HashMap<String, String> itemBMI = new HashMap<String, String>();
		itemBMI.put("name", "BMI");
		itemBMI.put("value", fnum.format(fBMI));
		if (fBMI < 18.5) {
			itemBMI.put("result", "偏瘦");
		} else if (fBMI > 24.9) {
			itemBMI.put("result", "偏胖");
		} else {
			itemBMI.put("result", "正常");
		}
		mTestResultItemList.add(itemBMI);

		// Without this call the ListView would keep drawing the old row count.
		mTestResultListAdapter.notifyDataSetChanged();

		// showResult is the only place that shows the operation panel and the result list.
		showReloading(false);
		showReConnect(false);
		showOperation(true);
		showTestResult(true);
	}

	/**
	 * Live weight is the second byte read as unsigned, so -56 becomes 256-56 = 200. Zero readings
	 * and jumps of 50 or more from the last accepted value are dropped. After 30, a reading of 70
	 * is shown but a following 130 is not, and lastValue stays at 70.
	 */
	private void showData(byte[] value) {
		int intOriginalWeightValue;
		if (value[1] < 0) {
			intOriginalWeightValue = (256 + value[1]);
		} else {
			intOriginalWeightValue = (value[1]);
		}

		if (intOriginalWeightValue != 0 && Math.abs(intOriginalWeightValue - lastValue) < 50) {
			setValue(String.valueOf(intOriginalWeightValue));
			lastValue = intOriginalWeightValue;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A missing adapter or missing BLE support shows a toast and closes the screen.
		if (mBluetoothAdapter == null) {
			showToast("设备不支持蓝牙！！");
			finish();
		}

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			showToast(R.string.ble_not_supported);
			finish();
		}

		setContentView(R.layout.activity_fat_scale);

		// 设置ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
		initEvents();

		// 启动设备连接Service
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed. mBluetoothLeService stays null until
		// onServiceConnected, which is why the scan callback and the start button check it for
		// null.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// 布局设置
		mTestResultListAdapter = new TestResultListAdapter();
		// The list must exist before setAdapter, because the ListView asks the adapter for
		// getCount at that point and getCount reads this list.
		mTestResultItemList = new ArrayList<HashMap<String, String>>();
		mLvResultListview.setAdapter(mTestResultListAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bluetooth off: the user is asked to switch it on. onActivityResult starts the search once
		// it is on, or closes the screen when that is refused.
		if (!mBluetoothAdapter.isEnabled()) {
			if (!mAskedBluetooth) {
				mAskedBluetooth = true;
				// Request code 7 routes the answer to onActivityResult.
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 7);
			}
		} else {

			if (!mConnected) {
				startSearchDevice();
			} else {
				if (mBluetoothLeService != null) {
					// When the screen comes back while still connected, notifications are switched
					// on again instead of scanning.
					mBluetoothLeService.setCharacteristicNotification(true);
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Paired with the bindService call in onCreate.
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		mLlReLoading = (LinearLayout) findViewById(R.id.fat_scale_collect_ll_reloading);
		mLlReConnect = (LinearLayout) findViewById(R.id.fat_scale_collect_ll_reconnect);
		mIvReloading = (ImageView) findViewById(R.id.fat_scale_collect_reloading);
		mTvReloadHint = (TextView) findViewById(R.id.fat_scale_collect_hint);
		mBtnReConnect = (Button) findViewById(R.id.fat_scale_collect_btn_reconnect);

		mBtnStart = (Button) findViewById(R.id.fat_scale_collect_btn_start);
		mBtnReset = (Button) findViewById(R.id.fat_scale_collect_btn_restart);
		mBtnSaveData = (Button) findViewById(R.id.fat_scale_collect_btn_save_data);
		mTvValue = (TextView) findViewById(R.id.fat_scale_collect_value);
		mLlOverSelect = (LinearLayout) findViewById(R.id.fat_scale_collect_ll_over_select);
		mLvResultListview = (ListView) findViewById(R.id.fat_scale_collect_result_listview);
		mLlStart = (LinearLayout) findViewById(R.id.fat_scale_collect_ll_start);

		// This cast requires the image's background to be an AnimationDrawable.
		AnimationDrawable reloadingAnim = (AnimationDrawable) mIvReloading.getBackground();// 获取AnimationDrawable对象
		reloadingAnim.start(); // 开始播放逐帧动画
	}

	@Override
	protected void initEvents() {
		mBtnStart.setOnClickListener(this);
		mBtnReConnect.setOnClickListener(this);
		mBtnReset.setOnClickListener(this);
		mBtnSaveData.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 7:
			// Any result other than RESULT_OK closes the screen and returns before super is
			// called.
			if (resultCode == RESULT_OK) {
				startSearchDevice(); // 自动搜素BLE设备
			} else {
				finish();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setValue(String value) {
		// UI Setting
		if (mTvValue.getVisibility() == View.GONE) {
			mTvValue.setVisibility(View.VISIBLE);
		}
		mTvValue.setText(value);
	}

	private void startSearchDevice() {
		Logger.d(TAG, "startSearchDevice");
		// Scan timeout. After 10 s, if no device was connected, scanning stops and the reconnect
		// panel is shown. A successful connect clears mScanning, which turns this into a no-op.
		// The timeout of an earlier search is dropped, so it can't end this one early.
		mHandler.removeCallbacksAndMessages(mLeScanCallback);
		mHandler.postAtTime(new Runnable() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void run() {
				if (mScanning) {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);

					showReloading(false);
					showReConnect(true);
					showOperation(false);
				}
			}
		}, mLeScanCallback, SystemClock.uptimeMillis() + 10000L);

		// Scan BLE devices
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		// mScanning is set after the scan starts. The timeout runs later on the same main-thread
		// handler, so it always sees this value.
		mTvReloadHint.setText("正在连接设备...");
		showReloading(true);
		showReConnect(false);
		showOperation(false);
		showStartBtn(false);
		showTestResult(false);
		mScanning = true;
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results are moved to the UI thread before they are checked, so mScanning and
			// the views change on the same thread as the handler.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "onLeScan " + device.getName() + "," + device.getAddress());
					// Only a device named VScale is used. While the service is unbound, matches
					// are skipped and scanning continues until the timeout.
					if ("VScale".equals(device.getName())) {
						if (mBluetoothLeService != null) {
							// setHandler comes before connect so that connection events from the
							// service reach mHandler.
							mBluetoothLeService.setHandler(mHandler);
							// A failed connect leaves the scan running, so a later result for the
							// same device can try again.
							if (!mBluetoothLeService.connect(device.getAddress())) {
								Log.d(TAG, "onLeScan connect fail " + device.getName() + "," + device.getAddress());
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showToast("connect " + device.getName() + " fail");
									}
								});
							} else {
								// Clearing mScanning here turns the pending timeout into a no-op.
								mScanning = false;
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showToast(device.getName() + "");
									}
								});
							}
						}
					}
				}
			});

		}
	};

	private void showReloading(boolean isShow) {
		if (isShow)
			mLlReLoading.setVisibility(View.VISIBLE);
		else
			mLlReLoading.setVisibility(View.GONE);
	}

	private void showReConnect(boolean isShow) {
		if (isShow)
			mLlReConnect.setVisibility(View.VISIBLE);
		else
			mLlReConnect.setVisibility(View.GONE);
	}

	private void showOperation(boolean isShow) {
		if (isShow)
			mLlOverSelect.setVisibility(View.VISIBLE);
		else
			mLlOverSelect.setVisibility(View.GONE);
	}

	private void showStartBtn(boolean isShow) {
		if (isShow)
			mLlStart.setVisibility(View.VISIBLE);
		else
			mLlStart.setVisibility(View.GONE);
	}

	private void showTestResult(boolean isShow) {
		if (isShow)
			mLvResultListview.setVisibility(View.VISIBLE);
		else
			mLvResultListview.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// If Bluetooth is off, the reconnect path switches it on without asking, then scans again.
		if (id == R.id.fat_scale_collect_btn_reconnect) {

			// 确保蓝牙是可用的
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}

			startSearchDevice();

		} else if (id == R.id.fat_scale_collect_btn_start) {
			// Start does nothing while the service is unbound.
			if (mBluetoothLeService != null) {
				mTvReloadHint.setText("正在测试中...");
				showReloading(true);
				showOperation(false);
				showStartBtn(false);

				mBluetoothLeService.startTest();
				// Set after startTest so the next response message is taken as the start reply.
				mIsStartClicked = true;
			}
		} else if (id == R.id.fat_scale_collect_btn_restart) {
			resetStart();
		} else if (id == R.id.fat_scale_collect_btn_save_data) {
			doSaveData();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the three text views of a result row and is stored in the row's tag.
	 */
	static class ViewHolder {
		TextView testItemName;
		TextView testItemValue;
		TextView testItemResult;
	}

	/**
	 * Reads rows straight from mTestResultItemList, so any change to that list needs
	 * notifyDataSetChanged afterwards.
	 */
	private class TestResultListAdapter extends BaseAdapter {
		private LayoutInflater mInflator;

		public TestResultListAdapter() {
			super();
			mInflator = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mTestResultItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTestResultItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// A recycled row reuses the holder from its tag; a new row is inflated and given a
			// fresh holder.
			if (view == null) {
				view = mInflator.inflate(R.layout.testresult_listitem, null);
				viewHolder = new ViewHolder();
				viewHolder.testItemName = (TextView) view.findViewById(R.id.test_name);
				viewHolder.testItemValue = (TextView) view.findViewById(R.id.test_value);
				viewHolder.testItemResult = (TextView) view.findViewById(R.id.test_result);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.testItemName.setText(mTestResultItemList.get(i).get("name"));
			viewHolder.testItemValue.setText(mTestResultItemList.get(i).get("value"));
			viewHolder.testItemResult.setText(mTestResultItemList.get(i).get("result"));
			return view;
		}

	}

	/**
	 * 
	 * <h1>完成检测数据的上传</h1>
	 * 
	 */
	private void doSaveData() {
		doCancellableAsyncTask(this, getText(R.string.msg_upload_loading), new AsyncCallback<Boolean>() {

			// Set by callAsync when the service is not reachable, and read by onPostCall to add
			// the offline toast.
			boolean isOffData = false;

			@Override
			public Boolean callAsync() throws Exception {
				List<T_Phr_SignRec> list = new LinkedList<T_Phr_SignRec>();
				// One random group id and the device model are shared by all three records,
				// linking them as one measurement.
				String groupId = UUID.randomUUID().toString();
				// 身高
				T_WristBandUser user = ExDBController.INSTANCE.getWristBandUser(GlobalSettings.INSTANCE.getCurrentFamilyAccountId());
				// Height comes from the stored user of the current family account, while weight
				// and fat rate use the strings kept by showResult. Each record formats its own
				// current time, so the timestamps can differ if a second boundary passes between
				// them.
				list.add(HealthCommonUtils.generateADemoSign(CommonUtils.phareDateFormat("yyyy年MM月dd日 HH:mm:ss", new Date()),
						DBHelper.SIGNCODES[6], user.getHeight().toString(), Build.MODEL, groupId));
				// 体重
				list.add(HealthCommonUtils.generateADemoSign(CommonUtils.phareDateFormat("yyyy年MM月dd日 HH:mm:ss", new Date()),
						DBHelper.SIGNCODES[5], mStrResultWeight, Build.MODEL, groupId));
				// 脂肪率
				list.add(HealthCommonUtils.generateADemoSign(CommonUtils.phareDateFormat("yyyy年MM月dd日 HH:mm:ss", new Date()),
						DBHelper.SIGNCODES[4], mStrResultFat, Build.MODEL, groupId));

				Boolean call = null;
				if (NetworkUtil.isServiceAvaliable(FatScaleCollectActivity.this)) {
					// When online, the local records are uploaded and flagged true, and the list
					// returned by the server is what gets saved. The result is true whenever
					// nothing throws.
					List<T_Phr_SignRec> fromServerList = ExApiCodeTemplate.uploadSignRec(list);
					// upload data as on data
					ExDBController.updateFlag(list, true);
					// savingSign include add signItem data
					ExDBController.INSTANCE.savingSignDatas(fromServerList, true);
					call = true;
				} else {
					// When offline, the records are flagged false and saved locally, and the
					// result is whatever savingSignDatas returns.
					isOffData = true;
					//savingSign include add signItem data
					ExDBController.updateFlag(list, false);
					call = ExDBController.INSTANCE.savingSignDatas(list, true);
				}
				return call;
			}

			@Override
			public void onPostCall(Boolean result) {
				// A null or false result shows the error toast. Whatever the result, the screen
				// then closes.
				if (result != null && result) {
					if (isOffData) {
						showToast(R.string.msg_save_offline);
					}
					showToast(R.string.msg_save_success);
				} else {
					showToast(R.string.msg_error_save);
				}
				
				finish(R.anim.zoom_enter, R.anim.zoom_exit);
			}

			@Override
			public void onCallFailed(Exception exception) {
				// A thrown exception only shows a toast and is logged; the screen is not closed on
				// this path.
				showToast(R.string.msg_error_save_offline);
				Logger.e(TAG, "doSave#onCallFailed=> ", exception);
			}
		});
	}

}
