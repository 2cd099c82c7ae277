/*
 * Runs a background service that finds one stored BLE wristband, connects to it, pairs or
 * configures it, and saves its step data to the local database. A timer started in onCreate ticks
 * once a minute. When connected, each tick reads the live measurement; otherwise it scans for a
 * device whose name matches the stored wristband. After service discovery the GATT callback drives
 * a fixed chain of writes: pairing, then the user profile, then the clock, after which
 * notifications are turned on and reads begin. Live and daily readings are saved by background
 * tasks and announced over EventBus, while connection and pairing progress goes to whichever
 * Handler was last passed to getInstance.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.AsyncTasks;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.DailySport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.LocalSport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.WristBand;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT 手环藍芽
 * 服務(wristband)
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WristbandLeService extends Service {
	private final static String TAG = WristbandLeService.class.getSimpleName();
	/**
	 * Set in onCreate and never cleared, so it is null until the service has been created.
	 */
	private static com.peldalin.selfplatform.ui.wristband.WristbandLeService INSTATNCE = null;

	/**
	 * Handler of the most recent getInstance caller; broadcastUpdate sends it message codes 1, 2
	 * and 3, and sends nothing while it is null.
	 */
	private static Handler mHandler = null;
	/**
	 * Created in onCreate, so it posts to that thread's looper; it runs the 30 s scan timeout
	 * queued from the timer thread.
	 */
	private static Handler mdelayHandler = null;
	// 连接方式 1 自动连接 2 手动连接 默认为手动
	private static int mConnectType = 2;

	/**
	 * Replaces the stored Handler as a side effect, so only the latest caller receives status
	 * messages; returns null before onCreate has run.
	 */
	public static WristbandLeService getInstance(Handler handler) {
		mHandler = handler;
		return INSTATNCE;
	}

	/**
	 * 计步服务
	 */
	public static final UUID UUID_PEDOMETER_SERVICE = UUID.fromString("F000FF00-0451-4000-B000-000000000000");

	/**
	 * 闹钟定时设置
	 */
	public static final UUID UUID_ALARM_CLOCK_CONTROL = UUID.fromString("F000FF01-0451-4000-B000-000000000000");

	/**
	 * 个人基本信息
	 */
	public static final UUID UUID_PEDOMETER_CONFIGURATION = UUID.fromString("F000FF02-0451-4000-B000-000000000000");

	/**
	 * 当前数据
	 */
	public static final UUID UUID_PEDOMETER_MEASUREMENT = UUID.fromString("F000FF03-0451-4000-B000-000000000000");

	/**
	 * LED开关
	 */
	public static final UUID UUID_LED_CONTROL = UUID.fromString("F000FF04-0451-4000-B000-000000000000");

	/**
	 * 时间设置
	 */
	public static final UUID UUID_TIME_SETTINGS = UUID.fromString("F000FF05-0451-4000-B000-000000000000");

	/**
	 * 配对设置(此项值为0x00是停止配对,值为0x01是开始配对)
	 */
	public static final UUID UUID_PAIR_SETTINGS = UUID.fromString("F000FF06-0451-4000-B000-000000000000");

	/**
	 * 当日数据
	 */
	public static final UUID UUID_PEDOMETER_DAILY = UUID.fromString("F000FF07-0451-4000-B000-000000000000");

	/**
	 * 消息响铃服务
	 */
	public static final UUID UUID_PHONE_ALERT_SERVICE = UUID.fromString("F000FF10-0451-4000-B000-000000000000");

	/**
	 * 消息响铃
	 */
	public static final UUID UUID_Phone_Alert = UUID.fromString("F000FF11-0451-4000-B000-000000000000");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the last new connection; connect reuses mBluetoothGatt only when it is asked for
	 * this same address.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Null after close; most methods below dereference it directly, so they need a live
	 * connection.
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * These are the values returned by getWristbandConnectStatus. STATE_CONNECTED is set only
	 * after services are discovered, not when the link comes up, so reads and timer work wait for
	 * discovery.
	 */
	static final int STATE_DISCONNECTED = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;
	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Standard UUID of the Bluetooth Client Characteristic Configuration descriptor (0x2902).
	 */
	public final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * 手环配对是否完成
	 */
	private boolean mIsPairingCompleted = false;

	/**
	 * Writes the static field, which all instances share. The scan callback sets 1 before
	 * connecting, and onServicesDiscovered starts pairing only when the value is 2.
	 */
	public void setConnectType(final int mConnectType) {
		com.peldalin.selfplatform.ui.wristband.WristbandLeService.mConnectType = mConnectType;
	}

	/**
	 * True from startLeScan until the scan callback connects, sees a state other than
	 * disconnected, or the 30 s timeout fires; it keeps the timer from starting a second scan.
	 */
	private boolean mScanning = false;

	private boolean mWriteAlarmCompleted = false;

	private Timer mTimer;

	public int getWristbandConnectStatus() {
		return mConnectionState;
	}

	/**
	 * 手环Timer
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		INSTATNCE = this;
		// A Handler made with no arguments binds to the looper of the thread running onCreate,
		// which is the main thread for a Service.
		mdelayHandler = new Handler();
		mTimer = new Timer(true);
		// Daemon timer, so it never keeps the process alive. The first tick is after 1 s, then
		// every 60 s, and it runs on the timer thread, not the main thread. onDestroy cancels it.
		mTimer.schedule(timetaskReadData, 1 * 1000, 60000);
	}

	@Override
	public void onDestroy() {
		// Stops future ticks; a tick that is already running still finishes.
		mTimer.cancel();
		super.onDestroy();
	}

	/**
	 * The same TimerTask object is passed to schedule in onCreate, and a TimerTask can be
	 * scheduled only once.
	 */
	TimerTask timetaskReadData = new TimerTask() {
		@Override
		public void run() {
			Logger.d(TAG, "TimerTask " + getWristbandConnectStatus() + ",mScanning:" + mScanning);
			// When not connected, each tick tries a new scan instead.
			if (getWristbandConnectStatus() == STATE_CONNECTED) {
				readWristBandCurrentData();
			} else {
				autoStartLeScan();
			}
		}
	};

	/**
	 * Does nothing when connected, already scanning, no wristband is stored or Bluetooth is off.
	 * initialize runs on each call so mBluetoothAdapter is set before it is used.
	 */
	private void autoStartLeScan() {
		if (!(getWristbandConnectStatus() == com.peldalin.selfplatform.ui.wristband.WristbandLeService.STATE_CONNECTED) && !mScanning) {
			initialize();
			WristBand wristband = ExGlobalSettings.INSTANCE.getWristBand();
			if (wristband != null) {
				if (mBluetoothAdapter.isEnabled()) {
					Logger.d(TAG, "autoStartLeScan mScanning=" + mScanning);
					mBluetoothAdapter.startLeScan(mLeScanCallback);
					mScanning = true;
					// Stops the scan after 30 s unless the scan callback already stopped it;
					// checking mScanning first avoids a second stop.
					mdelayHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mScanning) {
								Logger.d(TAG, "not find device, stopLeScan");
								mScanning = false;
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}
						}
					}, 30000);
				}
			}
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results without an advertised name are ignored, and a match is made by name only,
			// against the stored wristband's name.
			if (device.getName() != null) {
				Logger.d(TAG, "onLeScan " + device.getName() + "," + device.getAddress());
				if (mConnectionState != com.peldalin.selfplatform.ui.wristband.WristbandLeService.STATE_CONNECTED) {
					if (device.getName().equals(ExGlobalSettings.INSTANCE.getWristBand().getName())) {
						Logger.d(TAG, "onLeScan connect " + device.getName());
						// Marks this as an automatic connection, so onServicesDiscovered skips the
						// pairing write and goes straight to the profile write.
						setConnectType(1);
						connect(device.getAddress());
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						mScanning = false;
					}
				}
				// Also stops the scan while a connect is under way or done; connect sets
				// STATE_CONNECTING before any callback arrives.
				if (mConnectionState != com.peldalin.selfplatform.ui.wristband.WristbandLeService.STATE_DISCONNECTED) {
					Logger.d(TAG, "onLeScan mConnectionState==STATE_CONNECTED stopLeScan");
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mScanning = false;
				}
			}
		}
	};

	/**
	 * 向Handler发送连接和配对状态消息
	 */
	private void broadcastUpdate(final int action) {
		// Codes sent: 1 when the start-pairing write succeeds, 2 when pairing completes or an
		// automatic connection is ready, and 3 on disconnect or on discovery failure 129.
		if (mHandler != null) {
			mHandler.obtainMessage(action).sendToTarget();
		}
	}

	/**
	 * GATT事件回调
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.i(WristbandLeService.TAG, "onConnectionStateChange.status:" + status + " newState:" + newState);
			// A link that comes up does not yet set STATE_CONNECTED; that waits for
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) // 连接完成
			{
				Logger.i(TAG, "Attempting to start service discovery");
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) // 连接断开
			{
				Logger.i(WristbandLeService.TAG, "Disconnected from GATT server.");
				// Because close sets mBluetoothGatt to null, the next connect to the same address
				// creates a new GATT object instead of reconnecting the old one.
				mConnectionState = WristbandLeService.STATE_DISCONNECTED;
				broadcastUpdate(3);
				close();
			}
		}

		// 通知
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			Logger.d(WristbandLeService.TAG, "onCharacteristicChanged");
			// Notifications from the measurement characteristic are only logged as hex; the saved
			// data comes from reads.
			parseReceiveData(characteristic);
		}

		// 接收到数据
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			Logger.d(WristbandLeService.TAG, "onCharacteristicRead");
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// A live reading is saved, announced and followed by another read of the same
				// characteristic, so reads repeat back to back while the band reports live data.
				// The first reading that is not live or fails to parse falls through to one daily
				// read.
				if (UUID_PEDOMETER_MEASUREMENT.equals(characteristic.getUuid())) {
					Logger.i(TAG, "当前数据");

					LocalSport localSport = LocalSport.parse(characteristic);
					if (localSport != null) {
						Logger.i(TAG, localSport.toJson());
						if (localSport.isLive()) {
							saveLoaclSportData(localSport);

							// The event carries only localSport, with dailySport left null, so
							// receivers can tell a live update from a daily one.
							WristbandMainActivity.UpdateSportDataEvent event = new WristbandMainActivity.UpdateSportDataEvent();
							event.dailySport = null;
							event.localSport = localSport;
							EventBus.getDefault().post(event);

							// 循环读当前数据
							readWristBandCurrentData();
							return;
						}
					}
					readWristBandDailyData();
				} else if (UUID_PEDOMETER_DAILY.equals(characteristic.getUuid())) {
					Logger.i(TAG, "当日数据");

					// A daily reading is saved, the upload of sign records is started for the
					// current user, and an event carrying only dailySport is posted; no further
					// read follows.
					DailySport dailySport = DailySport.parse(characteristic);
					if (dailySport != null) {
						Logger.i(TAG, dailySport.toJson());
						saveDailyData(dailySport);
						ExApiCodeTemplate.uploadNotUpdatedSignRecsAsync(WristbandLeService.this, GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
						WristbandMainActivity.UpdateSportDataEvent event = new WristbandMainActivity.UpdateSportDataEvent();
						event.dailySport = dailySport;
						event.localSport = null;
						EventBus.getDefault().post(event);
					}
				}
			}
		}

		// 发送数据回调
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				Logger.d(WristbandLeService.TAG, "onCharacteristicWrite SUCCESS");
				// Write chain for the pairing characteristic: a one-byte 1 means pairing has
				// started, and a one-byte 0 means it has ended, which then sends the profile. A
				// four-byte value is a code written by writeWristBandPair, and the stop-pairing
				// write follows it. For example, "1234" goes to length 4, then byte 0, then
				// pairing is complete.
				if (UUID_PAIR_SETTINGS.equals(characteristic.getUuid())) {
					byte[] value = characteristic.getValue();
					if (value.length == 1) {
						if (value[0] == 1) {
							broadcastUpdate(1);
						} else {
							// 虚拟配对完成
							mIsPairingCompleted = true;

							broadcastUpdate(2);

							writeWristBandUser();
						}
					} else if (value.length == 4) {
						writeWristBandStartPairing(false);
					}
				} else if (UUID_PEDOMETER_CONFIGURATION.equals(characteristic.getUuid())) {
					writeWristBandDate();
				} else if (UUID_TIME_SETTINGS.equals(characteristic.getUuid())) {
					setCharacteristicNotification(true);
					readWristBandCurrentData();
				} else if (UUID_ALARM_CLOCK_CONTROL.equals(characteristic.getUuid())) {
					Log.d(TAG, "onCharacteristicWrite UUID_ALARM_CLOCK_CONTROL status=" + status);
				}
			} else {
				// A failed write ends the setup chain here; nothing retries it.
				Log.d(TAG, "onCharacteristicWrite FAILED status=" + status);
			}
		}

		/**
		 * 发现新服务
		 */
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			Logger.i(WristbandLeService.TAG, "onServicesDiscovered.status:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only from this point do readWristBandDailyData, readWristBandCurrentData and the
				// timer treat the band as connected.
				mConnectionState = WristbandLeService.STATE_CONNECTED;

				// 虚拟配对
				if (mConnectType == 2) {
					writeWristBandStartPairing(true);
				} else {
					broadcastUpdate(2);
					// A bound band gets the profile and time too; that chain reads its records.
					writeWristBandUser();
				}

				// Issued right after the first write, without waiting for that write's callback.
				readWristBandDailyData();
			} else {
				Logger.w(TAG, "onServicesDiscovered received: " + status);
				mConnectionState = STATE_DISCONNECTED;
				/** 手动关闭BLE的连接及BLE的打开，重新连接手环 */

				// TODO use dictionary, rather than magic num:129
				if (status == 129) { // 此时安卓已经出现异常导致其连接状态已经被锁定
					// Resets the radio: closes the GATT, turns the adapter off, blocks this
					// callback thread for 2.5 s, then turns the adapter back on. Later timer ticks
					// scan again once the adapter is enabled.
					broadcastUpdate(3);
					close();
					mBluetoothAdapter.disable();
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mBluetoothAdapter.enable();
				}
			}
		}

	};

	/**
	 * @category 服务绑定时的处理内容
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// LocalBinder declares no methods, so binding gives callers no reference to this service.
		return mBinder;
	}

	/**
	 * @category 服务和客户端Activity断开连接时的处理内容
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular
		// example, close() is
		// invoked when the UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * 本地定义的Binder
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * 初始化BluetoothManager和BluetoothAdapter，失败时返回false
	 */
	public boolean initialize() {

		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			// An existing BluetoothManager is kept, but the adapter is fetched again on every
			// call. The method returns false when the system gives no Bluetooth service or no
			// adapter.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(WristbandLeService.TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Log.e(WristbandLeService.TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * 开始连接手环
	 */
	public boolean connect(final String address) {
		// Returns true when a connection attempt was started, not when it succeeded; the outcome
		// arrives in onConnectionStateChange. It needs initialize to have set mBluetoothAdapter.
		Logger.d(WristbandLeService.TAG, "connect " + address + " mConnectionState:" + mConnectionState);
		if (mBluetoothAdapter == null || address == null) {
			Logger.w(WristbandLeService.TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Logger.d(WristbandLeService.TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reuse path: taken only when the address matches the last one and the old GATT object
			// has not been closed.
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Logger.w(WristbandLeService.TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

		Logger.d(WristbandLeService.TAG, "Trying to create a new connection.");
		// Recorded only on this path, so the reuse check compares against the address of the last
		// object created by connectGatt.
		mBluetoothDeviceAddress = address;
		mConnectionState = WristbandLeService.STATE_CONNECTING;
		return true;
	}

	public void close() {
		// State is reset only when a GATT object exists; after this, connect must create a new
		// one.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mConnectionState = STATE_DISCONNECTED;
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * <p/>
	 * 读取特征
	 *
	 * @param uuidService        计步服务
	 * @param uuidCharacteristic 值
	 */
	public void readCharacteristic(UUID uuidService, UUID uuidCharacteristic) {
		// A missing characteristic is only logged, so the read chain in onCharacteristicRead stops
		// silently.
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidCharacteristic);
		if (characteristic != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		} else {
			Logger.w(WristbandLeService.TAG, "找不到（UUID" + uuidCharacteristic.toString() + "）特征，读取失败");
		}
	}

	/**
	 * 根据UUID得到特征
	 *
	 * @return BluetoothGattCharacteristic 成功返回值 失败返回null
	 */
	public BluetoothGattCharacteristic getCharacteristic(UUID uuidService, UUID uuidCharacteristic) {
		// Needs a GATT object with services already discovered; the service lookup result is used
		// directly.
		BluetoothGattService pedometerService = mBluetoothGatt.getService(uuidService);
		return pedometerService.getCharacteristic(uuidCharacteristic);
	}

	/**
	 * 对手环所有的特征写参数,与readCharacteristic相对应
	 *
	 * @param uuidService        服务
	 * @param uuidCharacteristic UUID值
	 * @param data               写入手环数据
	 */
	public void writeCharacteristic(UUID uuidService, UUID uuidCharacteristic, byte[] data) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(uuidService, uuidCharacteristic);
		if (characteristic != null) {
			// Logs success when both the local value and the write request were accepted. The
			// band's answer comes later in onCharacteristicWrite, which continues the setup chain
			// only on GATT_SUCCESS.
			boolean ret = characteristic.setValue(data);
			if (ret && mBluetoothGatt.writeCharacteristic(characteristic)) {
				Logger.i(TAG, "将数据" + bytesToString(data) + "写入特征（UUID:" + uuidCharacteristic.toString() + "）成功，等待回调响应...");
			} else {
				Logger.e(TAG, "写入失败！UUID：" + uuidCharacteristic.toString() + "，数据为：" + bytesToString(data));
			}

		} else {
			Logger.w(WristbandLeService.TAG, "找不到（UUID" + uuidCharacteristic.toString() + "）特征，写入失败");
		}
	}

	/**
	 * 开启当前数据特征的通知
	 *
	 * @param enabled 未使用，通知总是开启
	 */
	public void setCharacteristicNotification(boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(WristbandLeService.TAG, "BluetoothAdapter not initialized");
			return;
		}
		BluetoothGattService pedometerService = mBluetoothGatt.getService(UUID_PEDOMETER_SERVICE);
		BluetoothGattCharacteristic notifyCharacteristic = pedometerService.getCharacteristic(UUID_PEDOMETER_MEASUREMENT);
		// Turns on local delivery of measurement notifications to onCharacteristicChanged, where
		// they are only logged.
		mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
	}

	/**
	 * 虚拟配对
	 */
	public void writeWristBandStartPairing(final boolean isStartPairing) {
		// 还原配对状态
		mIsPairingCompleted = !isStartPairing;

		// The completion flag is set before the band confirms the write: false when starting and
		// true when stopping.
		if (isStartPairing) {
			// 开始配对
			this.writeCharacteristic(UUID_PEDOMETER_SERVICE, UUID_PAIR_SETTINGS, new byte[] { 1 });
		} else {
			// 停止配对
			this.writeCharacteristic(UUID_PEDOMETER_SERVICE, UUID_PAIR_SETTINGS, new byte[] { 0 });
		}
	}

	/**
	 * 写入配对信息
	 */
	public void writeWristBandPair(String pairCode) {
		// Through stringToBytes, a four-character code becomes four bytes, e.g. "1234" becomes 31
		// 32 33 34 in hex; onCharacteristicWrite recognises this by its length of 4.
		writeCharacteristic(UUID_PEDOMETER_SERVICE, UUID_PAIR_SETTINGS, stringToBytes(pairCode));
	}

	/**
	 * Byte[]数据拼接为字符
	 *
	 * @param data 数据
	 */
	private String bytesToString(final byte[] data) {
		// Each byte becomes two uppercase hex digits with no separator, e.g. {0x01, (byte) 0xFF}
		// gives "01FF".
		StringBuilder hex = new StringBuilder(data.length);
		for (int j = 0; j < data.length; j++) {
			byte b = data[j];
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	/**
	 * 将字符转为byte[]写入
	 */
	public byte[] stringToBytes(String str) {
		// A null string returns null. Each char keeps only its low 8 bits, so characters above
		// 0xFF lose their high byte.
		if (str == null) return null;
		byte[] byteArray = new byte[str.length()];
		for (int i = 0; i < str.length(); i++) {
			if (i <= byteArray.length) {
				byteArray[i] = (byte) str.charAt(i);
			}
		}
		return byteArray;
	}


	// 根据与手环的协议制定
	public void writeWristBandUser() {
		// Defaults are used when no profile is stored for the current user. The lookup needs a
		// current user to be set.
		int height = 170; // 默认为170cm
		int weight = 70;
		int sex = 1;
		int age = 20;
		int goal = 10000;

		// 获取T_WristBandUser中的最新用户数据
		T_WristBandUser user = ExDBController.INSTANCE.getWristBandUser(GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
		if (user != null) {
			height = user.getHeight();
			weight = user.getWeight();
			// The stored sex value is shifted down by one before sending, e.g. stored 1 becomes 0
			// and stored 2 becomes 1.
			sex = user.getSex() - 1;
			age = user.getAge();
			goal = user.getGoal();
		}

		// Six bytes: height, weight, sex and age, then the goal as two bytes, low byte first. Each
		// single byte keeps only the low 8 bits, so a height of 170 goes out as 0xAA.
		byte[] values = new byte[6];
		values[0] = ((byte) height);
		values[1] = ((byte) weight);
		values[2] = ((byte) sex);
		values[3] = ((byte) age);
		// Default goal 10000: 10000 % 256 = 16 and (10000 - 16) / 256 = 39, sent as 0x10 0x27.
		// Goals above 65535 lose their high bits in the second byte.
		int i = goal % 256;
		int j = (goal - i) / 256;
		values[4] = ((byte) i);
		values[5] = ((byte) j);

		writeCharacteristic(UUID_PEDOMETER_SERVICE, UUID_PEDOMETER_CONFIGURATION, values);
	}

	/**
	 * 对手环日期的写参
	 * <p/>
	 * 年份以2000年为基准，月份和日期从0开始，时间为24小时制
	 */
	public void writeWristBandDate() {
		Calendar rightNow = Calendar.getInstance();

		// Calendar.MONTH is already zero-based, so only the day is lowered by one. For example,
		// the 15th goes out as 14, and 23:05:09 goes out as 23, 5, 9.
		byte[] values = {//
		(byte) (rightNow.get(Calendar.YEAR) - 2000), //
				(byte) rightNow.get(Calendar.MONTH), //
				(byte) (rightNow.get(Calendar.DAY_OF_MONTH) - 1), //
				(byte) rightNow.get(Calendar.HOUR_OF_DAY), //
				(byte) rightNow.get(Calendar.MINUTE), //
				(byte) rightNow.get(Calendar.SECOND) //
		};

		Logger.i(TAG, "writeWristBandDate");
		writeCharacteristic(UUID_PEDOMETER_SERVICE, UUID_TIME_SETTINGS, values);
	}

	/**
	 * 闹钟定时设置
	 */
	public void writeWristBandSleepSet(byte[] values) {
		Logger.i(TAG, "writeWristBandSleepSet");

		// The bytes are passed through unchanged, and a null array sends nothing. The success
		// callback for this characteristic only logs.
		if (values != null) {
			writeCharacteristic(UUID_PEDOMETER_SERVICE, UUID_ALARM_CLOCK_CONTROL, values);
		}
	}

	/**
	 * 读取当日数据
	 */
	public void readWristBandDailyData() {// 保存服务正确的情况下
		// Does nothing unless services have been discovered, because STATE_CONNECTED is set only
		// in onServicesDiscovered.
		if (getWristbandConnectStatus() == WristbandLeService.STATE_CONNECTED) {
			readCharacteristic(UUID_PEDOMETER_SERVICE, UUID_PEDOMETER_DAILY);
		}
	}

	/**
	 * 读取当前数据
	 */
	public void readWristBandCurrentData() {
		// Called from the timer, from the live-read loop and after the clock write; it does
		// nothing when not connected.
		if (getWristbandConnectStatus() == WristbandLeService.STATE_CONNECTED) {

			readCharacteristic(UUID_PEDOMETER_SERVICE, UUID_PEDOMETER_MEASUREMENT);
		}
	}

	/**
	 * 以十六进制记录通知的数据
	 */
	private void parseReceiveData(BluetoothGattCharacteristic characteristic) {
		Logger.d(TAG, "characteristic.getValue");

		final byte[] data = characteristic.getValue();

		// Each byte is logged as two hex digits and a space, e.g. {0x01, 0xFF} as "01 FF ";
		// nothing is stored.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
			Logger.d(TAG, stringBuilder.toString());
		}
	}

	/**
	 * 保存实时的运动数据
	 */
	private void saveLoaclSportData(final LocalSport localSport) {
		if (localSport != null) {
			// The database work runs in callAsync, and onPostCall posts the live event again with
			// the save result.
			AsyncTasks.doSilenceAsyncTask(new AsyncCallback<Boolean>() {
				@Override
				public Boolean callAsync() throws Exception {
					String ehrId = GlobalSettings.INSTANCE.getCurrentUser().getEhrId();
					ExDBController.INSTANCE.saveLoaclSportData(ehrId, localSport);
					// 更新当日的运动时长
					Calendar cday = Calendar.getInstance();
					cday.set(Calendar.YEAR, localSport.getYear());
					cday.set(Calendar.MONTH, localSport.getMonth() - 1);
					cday.set(Calendar.DATE, localSport.getDay());
					cday.set(Calendar.MINUTE, 59);
					cday.set(Calendar.HOUR_OF_DAY, 23);
					cday.set(Calendar.SECOND, 0);
					cday.set(Calendar.MILLISECOND, 0);
					List<T_Phr_SignRec> sinRecList = new ArrayList<>();
					// Sign code 19 holds the day's sport minutes. An existing record is updated
					// with the recomputed total; otherwise a new one is inserted with a fresh
					// group id. The second argument of savingSignDatas differs between the two
					// cases.
					T_Phr_SignRec signRec = ExDBController.INSTANCE.getMeasuredSignData(ehrId, 19, cday.getTime());
					if (signRec != null) {
						int totalMinutes = ExDBController.INSTANCE.getSportDailyMinutes(cday);
						signRec.setSignValue(String.valueOf(totalMinutes));
						sinRecList.add(signRec);
						ExDBController.updateFlag(sinRecList, false);
						return ExDBController.INSTANCE.savingSignDatas(sinRecList, false);
					} else {
						String terminalNo = Build.MODEL;
						String groupId = UUID.randomUUID().toString();
						signRec = generateAStepSign(cday.getTime(), 19, String.valueOf(ExDBController.INSTANCE.getSportDailyMinutes(cday)), terminalNo, groupId);
						sinRecList.add(signRec);
						ExDBController.updateFlag(sinRecList, false);
						return ExDBController.INSTANCE.savingSignDatas(sinRecList, true);
					}
				}

				@Override
				public void onPostCall(Boolean result) {
					// Posted again once saved, so the chart and minutes include this record.
					WristbandMainActivity.UpdateSportDataEvent event = new WristbandMainActivity.UpdateSportDataEvent();
					event.localSport = localSport;
					EventBus.getDefault().post(event);
					if (result != null && result) {
						Logger.d(TAG, "+++添加当前步数据成功+++");
					} else {
						Logger.d(TAG, "+++添加当前步数据失败+++");
					}
				}

				@Override
				public void onCallFailed(Exception exception) {
					Logger.e(TAG, "saveLoaclSportData#onCallFailed", exception);
				}
			});
		}
	}

	/**
	 * 保存手环的统计数据
	 */
	private void saveDailyData(final DailySport dailySport) {
		if (dailySport != null) {
			AsyncTasks.doSilenceAsyncTask(new AsyncCallback<Boolean>() {
				@Override
				public Boolean callAsync() throws Exception {
					// 判断当前是否有步数数据
					Calendar cday = Calendar.getInstance();
					cday.set(Calendar.MINUTE, 59);
					cday.set(Calendar.HOUR_OF_DAY, 23);
					cday.set(Calendar.SECOND, 0);
					cday.set(Calendar.MILLISECOND, 0);
					String ehrId = GlobalSettings.INSTANCE.getCurrentUser().getEhrId();
					T_Phr_SignRec signRec = ExDBController.INSTANCE.getMeasuredSignData(ehrId, DBHelper.SIGNCODES[8], cday.getTime());
					if (signRec != null) // 数据库中已经有当日数据 - 更新
					{
						List<T_Phr_SignRec> sinRecs = new ArrayList<>();
						sinRecs.addAll(ExDBController.INSTANCE.getStepCountData(ehrId, cday.getTime()));
						// Fewer than three records for the day means the step, calorie and
						// distance set is incomplete; they are deleted and false is returned
						// without saving this reading.
						if (sinRecs.size() < 3)
						{
							ExDBController.INSTANCE.deleteSignDatas(sinRecs);
							return false;
						} else {
							// Each stored record is matched by sign code to steps, calories or
							// distance; records with other codes keep their values.
							for (int i = 0; i < sinRecs.size(); i++) {
								if (sinRecs.get(i).getSignCode() == DBHelper.SIGNCODES[8]) {
									sinRecs.get(i).setSignValue(String.valueOf(dailySport.getSteps()));
								} else if (sinRecs.get(i).getSignCode() == DBHelper.SIGNCODES[9]) {
									sinRecs.get(i).setSignValue(Float.toString(dailySport.getCalorie()));
								} else if (sinRecs.get(i).getSignCode() == DBHelper.SIGNCODES[10]) {
									sinRecs.get(i).setSignValue(Float.toString(dailySport.getDistance()));
								}
							}
							ExDBController.updateFlag(sinRecs, false);
							return ExDBController.INSTANCE.savingSignDatas(sinRecs, false);
						}
					} else // 插入数据
					{
						// The three new records share one random group id and use the phone model
						// as terminal number.
						String terminalNo = Build.MODEL;
						String groupId = UUID.randomUUID().toString();
						T_Phr_SignRec stepCount = generateAStepSign(cday.getTime(), DBHelper.SIGNCODES[8], String.valueOf(dailySport.getSteps()), terminalNo, groupId);
						T_Phr_SignRec stepCalorie = generateAStepSign(cday.getTime(), DBHelper.SIGNCODES[9], Float.toString(dailySport.getCalorie()), terminalNo, groupId);
						T_Phr_SignRec stepDistantce = generateAStepSign(cday.getTime(), DBHelper.SIGNCODES[10], Float.toString(dailySport.getDistance()), terminalNo, groupId);
						List<T_Phr_SignRec> signRecList = new ArrayList<>();
						signRecList.add(stepDistantce);
						signRecList.add(stepCalorie);
						signRecList.add(stepCount);
						ExDBController.updateFlag(signRecList, false);
						return ExDBController.INSTANCE.savingSignDatas(signRecList, true);
					}
				}

				@Override
				public void onPostCall(Boolean result) {
					if (result != null && result) {
						Logger.d(TAG, "+++更新计步数据成功+++");
					} else {
						Logger.d(TAG, "+++更新计步数据失败+++");
					}
				}

				@Override
				public void onCallFailed(Exception exception) {
					Logger.e(TAG, "saveDailyData#onCallFailed", exception);
				}
			});
		}
	}

	public static T_Phr_SignRec generateAStepSign(Date date, int signCode, String signValue, String deviceCode, String groupId) {
		// Builds one record for the current user with update flag false. The same shape serves
		// steps, calories, distance and sport minutes.
		T_Phr_SignRec sc = new T_Phr_SignRec();
		sc.setSignCode(signCode);
		sc.setSignValue(signValue);
		sc.setTerminalNo(deviceCode);
		sc.setEhrID(GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
		sc.setGroupId(groupId);
		sc.setUpdateFlag(false);
		sc.setRecordDate(date);
		return sc;
	}

}
