/*
 * Finds, pairs with and drives a Bluetooth blood-pressure monitor, showing its live reading and
 * handing the final result to BPCollectResultActivity. onStart switches Bluetooth on if needed and
 * starts discovery. mBluetoothReceiver watches adapter state, found devices, pairing requests and
 * discovery end, and pairs a device named "BOLUTEK" through BloodPressureService. The service
 * answers through mHandler with numeric message codes for live values, connection, the finished
 * result and command replies. Each layout switch shows one of the searching, reconnect and
 * operation layouts and hides the other two.
 */
package com.peldalin.selfplatform.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.module.net.bluetooth.bloodpressure.BloodPressureService;
import com.peldalin.selfplatform.ui.base.BaseActivity;

public class BloodPressureCollectActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = BloodPressureCollectActivity.class
			.getSimpleName();
	/**
	 * 重新进入此页面的状态
	 */
	private LinearLayout mLlReConnect = null;
	/**
	 * 重新加载的状态
	 */
	private LinearLayout mLlReLoading = null;
	/**
	 * 重新加载指示器
	 */
	private ImageView mIvReloading = null;
	/**
	 * 重新连接按钮
	 */
	private Button mBtnReConnect = null;
	/**
	 * 操作布局
	 */
	private LinearLayout mLlOperation = null;
	/**
	 * 开始按钮
	 */
	private Button mBtnStart = null;
	/**
	 * 停止按钮
	 */
	private Button mBtnStop = null;
	/**
	 * 状态显示
	 */
	private ProgressBar mProgressBar = null;
	/**
	 * 输出值展示
	 */
	private TextView mTvValue = null;

	/**
	 * mIsStartClicked marks that the next code 7 reply answers a start command; mIsStopClicked
	 * marks that a stop was sent. Both are read in mHandler.
	 */
	private boolean mIsStartClicked = false;
	private boolean mIsStopClicked = false;
	/**
	 * 蓝牙适配器
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * 血压计服务
	 */
	private BloodPressureService mBPServie = null;
	/**
	 * Device found by discovery or named in a pairing request; null means nothing was found in the
	 * current search, which the discovery-finished branch checks.
	 */
	private BluetoothDevice mDevice;
	/**
	 * Whether this page switched Bluetooth on, so that it switches it off again when it closes.
	 */
	private boolean mEnabledBluetooth = false;

	/**
	 * Returning false from this callback lets the Handler's own handleMessage run as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj must be a byte array for codes 2, 6 and 7; unknown codes are ignored.
			switch (msg.what) {
			case 2:
				// 测量中的实时数据
				Logger.i(TAG, "MESSAGE_READ");
				showData((byte[]) msg.obj);
				break;
			case 5:
				// 连接状态改变
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Whatever the new state, code 5 switches to the operation layout.
						showOperation(true);
						showReloading(false);
						showReConnect(false);
					}
				});

				break;
			case 6:
				// 测量完成
				Logger.i(TAG, "MESSAGE_FINISHED");
				showResult((byte[]) msg.obj);
				break;
			case 7:
				// 设备对开始/停止命令的响应
				if (mIsStartClicked) {
					// A start reply is claimed first and clears its flag; only when no start is
					// pending does a reply reset the display after a stop.
					handleResponse((byte[]) msg.obj);
					mIsStartClicked = false;
					break;
				}
				if (mIsStopClicked) {
					resetStart();
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Back to idle: hide the value, show Start again and empty the progress bar.
	 */
	private void resetStart() {
		mTvValue.setVisibility(View.GONE);
		mBtnStart.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);
	}

	private void handleResponse(byte[] data) {
		// Both of the first two bytes must be zero: {0, 0, ...} shows 0, while {0, 1, ...} is
		// ignored. data must hold at least two bytes.
		if ((data[0] | data[1]) == 0) {
			showToast("开始测量!");
			setValue(String.valueOf(0));
		}
	}

	private void showResult(byte[] data) {
		// The raw bytes go unchanged to the result page, which reads byte 0 as systolic, byte 1 as
		// diastolic and byte 2 as heart rate.
		Bundle b = new Bundle();
		b.putByteArray("key_bp_result", data);
		openActivity(BPCollectResultActivity.class, b);
	}

	private void showData(byte[] data) {
		int i;
		// Only byte 1 carries the live pressure; the signed byte is read as 0..255, so -56 becomes
		// 200.
		if (data[1] < 0) {
			i = data[1] + 256;
		} else
			i = data[1];
		// Zero readings are ignored. A jump of 50 or more from the last shown value is dropped, so
		// from 100 a reading of 160 is skipped but 140 is shown. Because lastValue is 0 at each
		// start, the first reading shown must be below 50.
		if (i == 0)
			return;
		if (Math.abs(i - lastValue) < 50) {
			setValue(String.valueOf(i));
			mProgressBar.setProgress(i);
			lastValue = i;
		}
	}

	/**
	 * Last live value shown; reset to 0 on each Start click.
	 */
	private int lastValue = 0;

	/**
	 * 注册蓝牙 广播接收器
	 */
	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// One receiver handles all four actions; initViews registers it with a separate filter
			// for each.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_ON) {
					Logger.d(TAG, "STATE_ON");
					// Discovery started while the adapter was still turning on fails, so the
					// search runs now.
					startSearchDevice();
				} else {
					// Any other adapter state, such as turning off or off, drops back to the
					// reconnect layout.
					showReConnect(true);
					showOperation(false);
					showReloading(false);
				}

			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST
					.equals(action)) {// start match
				Logger.d(TAG, "EXTRA_DEVICE");
				// A pairing request records its device, so the discovery-finished branch counts it
				// as found.
				mDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Logger.d(TAG, "ACTION_FOUND");
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (null != device) {
					Logger.d(TAG, "" + device.getName());
					// Only a device with exactly this name is paired; every other found device is
					// logged and ignored.
					if ("BOLUTEK".equals(device.getName())) {// 设备名
						Logger.d(TAG,
								"Found measure device: " + device.getName());
						mDevice = device;
						mBPServie.pairDevice(mDevice);
						runOnUiThread(new Runnable() {
							public void run() {
								showToast(device.getName() + "");
							}
						});
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Logger.d(TAG, "ACTION_DISCOVERY_FINISHED");
				runOnUiThread(new Runnable() {
					public void run() {
						// With no device nothing matched; with a device only service state 3
						// counts as failure, and any other state leaves the layout to the
						// service's code 5 message.
						if (mDevice == null) {
							showToast("没有发现血压计");
							showReConnect(true);
							showReloading(false);
							showOperation(false);
						} else {
							// 3: 连接失败状态
							if (mBPServie.getState() == 3) {
								showToast("连接失败");
								showReConnect(true);
								showReloading(false);
								showOperation(false);
							}
						}
					}
				});
			}
		}
	};

	/**
	 * 获取注册蓝牙广播的IntentFilter
	 * 
	 * @return
	 */
	private IntentFilter getConnIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		return filter;
	}

	private IntentFilter getFoundIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		return filter;
	}

	private IntentFilter getFinishedIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		return filter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getDefaultAdapter returns null when the hardware has no Bluetooth.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// 设备不支持蓝牙时关闭页面
		if (mBluetoothAdapter == null) {
			showToast("设备不支持蓝牙！！");
			finish();
		}
		setContentView(R.layout.activity_blood_pressure_collect);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initViews();
		initEvents();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// enable() only starts the switch and returns whether the request was accepted; the
		// STATE_ON broadcast runs another search once the adapter is up. If enable() refuses, the
		// page closes.
		if (!mBluetoothAdapter.isEnabled()) {
			if (mBluetoothAdapter.enable()) {
				mEnabledBluetooth = true;
				startSearchDevice();
			} else {
				finish();
			}
		} else {
			// With Bluetooth already on, an existing connection is reused, for example when coming
			// back from the result page; otherwise a new search starts.
			if (!mBPServie.isConncted())
				startSearchDevice();
			else {
				resetStart();
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Discovery is cancelled, and the adapter is switched off if this page switched it on and is
		// closing, before the receiver is unregistered and the device and service are stopped.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			if (mEnabledBluetooth && isFinishing() && mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}

		}

		if (mBluetoothReceiver != null)
			unregisterReceiver(mBluetoothReceiver);

		if (mBPServie != null) {
			// The device is told to stop before the service itself is stopped.
			mBPServie.stopDevice();
			mBPServie.stop();
		}

		super.onDestroy();
	}

	@Override
	protected void initViews() {
		/**
		 * 重新加载的状态
		 */
		mLlReLoading = (LinearLayout) findViewById(R.id.blood_pressure_collect_ll_reloading);
		/**
		 * 重新进入此页面的状态
		 */
		mLlReConnect = (LinearLayout) findViewById(R.id.blood_pressure_collect_ll_reconnect);
		/**
		 * 重新加载指示器
		 */
		mIvReloading = (ImageView) findViewById(R.id.blood_pressure_collect_reloading);
		/**
		 * 重新连接按钮
		 */
		mBtnReConnect = (Button) findViewById(R.id.blood_pressure_collect_btn_reconnect);
		/**
		 * 操作布局
		 */
		mLlOperation = (LinearLayout) findViewById(R.id.blood_pressure_collect_ll_operation);
		/**
		 * 开始按钮
		 */
		mBtnStart = (Button) findViewById(R.id.blood_pressure_collect_btn_start);

		/**
		 * 停止按钮
		 */
		mBtnStop = (Button) findViewById(R.id.blood_pressure_collect_btn_stop);
		/**
		 * 状态显示
		 */
		mProgressBar = (ProgressBar) findViewById(R.id.blood_pressure_collect_pb_status);
		/**
		 * 输出值展示
		 */
		mTvValue = (TextView) findViewById(R.id.blood_pressure_collect_value);

		// The layout must give mIvReloading an AnimationDrawable background, or this cast throws.
		AnimationDrawable reloadingAnim = (AnimationDrawable) mIvReloading
				.getBackground();
		reloadingAnim.start();

		// The service posts its messages to mHandler, which already exists because it is a field
		// initializer.
		mBPServie = new BloodPressureService(this, mHandler);
		// The bar spans 0..220; showData can pass values up to 255, which ProgressBar clamps to
		// full.
		mProgressBar.setMax(220);
		mProgressBar.setProgress(0);

		// The same receiver is registered with four single-action filters, and unregisterReceiver
		// in onDestroy removes all of them at once.
		registerReceiver(mBluetoothReceiver, initIntentFilter());
		registerReceiver(mBluetoothReceiver, getConnIntentFilter());
		registerReceiver(mBluetoothReceiver, getFoundIntentFilter());
		registerReceiver(mBluetoothReceiver, getFinishedIntentFilter());

	}

	@Override
	protected void initEvents() {
		mBtnReConnect.setOnClickListener(this);
		mBtnStart.setOnClickListener(this);
		mBtnStop.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A refusal finishes the page and returns before super is called; any other request code
		// goes straight to super.
		if (requestCode == 7) {
			// 请求打开蓝牙的返回结果
			if (resultCode == Activity.RESULT_OK) {
				startSearchDevice();
			} else {
				finish();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setValue(String value) {
		// Showing a value hides the Start button until resetStart brings it back.
		if (mBtnStart.getVisibility() == View.VISIBLE)
			mBtnStart.setVisibility(View.GONE);
		if (mTvValue.getVisibility() == View.GONE)
			mTvValue.setVisibility(View.VISIBLE);
		mTvValue.setText(value);
	}

	/**
	 * 搜索蓝牙设备
	 */
	private void startSearchDevice() {
		Logger.d(TAG, "startSearchDevice");
		// A discovery already running is cancelled so the new search starts fresh; results arrive
		// later through mBluetoothReceiver.
		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
		// A device found by an earlier search must not count for this one.
		mDevice = null;
		mBluetoothAdapter.startDiscovery();

		showReloading(true);
		showReConnect(false);
		showOperation(false);
	}

	private IntentFilter initIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙状态改变
		return filter;
	}

	/**
	 * 显示搜索提示
	 */
	private void showReloading(boolean isShow) {
		if (isShow)
			mLlReLoading.setVisibility(View.VISIBLE);
		else
			mLlReLoading.setVisibility(View.GONE);
	}

	/**
	 * 显示重新搜索提示
	 */
	private void showReConnect(boolean isShow) {
		if (isShow)
			mLlReConnect.setVisibility(View.VISIBLE);
		else
			mLlReConnect.setVisibility(View.GONE);
	}

	/**
	 * 显示操作界面
	 */
	private void showOperation(boolean isShow) {
		if (isShow)
			mLlOperation.setVisibility(View.VISIBLE);
		else
			mLlOperation.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.blood_pressure_collect_btn_reconnect:
			// mEnabledBluetooth changes only when the adapter is off, becoming whether enable()
			// accepted; if Bluetooth was already on, the earlier value stays.
			if (!mBluetoothAdapter.isEnabled())
				mEnabledBluetooth = mBluetoothAdapter.enable();

			startSearchDevice();
			break;
		case R.id.blood_pressure_collect_btn_start:
			// Without a connection, Start and Stop both fall back to a new search.
			if (!mBPServie.isConncted()) {
				startSearchDevice();
			} else {
				// The display shows 0 at once, and live readings are compared from 0 again. The
				// flag routes the next code 7 reply to handleResponse.
				setValue("0");
				lastValue = 0;
				mBPServie.startDevice();
				mIsStartClicked = true;
			}
			break;
		case R.id.blood_pressure_collect_btn_stop:
			if (!mBPServie.isConncted()) {
				startSearchDevice();
			} else {
				// The bar empties at once; the device's code 7 reply then triggers resetStart
				// through mHandler.
				mProgressBar.setProgress(0);
				mBPServie.stopDevice();
				mIsStopClicked = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back and home both leave with the platform fade animations.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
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
}
