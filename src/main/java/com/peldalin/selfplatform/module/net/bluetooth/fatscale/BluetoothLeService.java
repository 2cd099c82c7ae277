/*
 * A bound Service that holds one GATT connection to the scale. The caller binds, calls initialize
 * to find the adapter, setHandler, and then connect(address). The GATT callback updates
 * mConnectionState and discovers services after connecting. Once the scale service is found, it
 * enables notifications on the notify characteristic and routes each notification by its first
 * byte to a Handler message. readWeight and startTest write a four-byte command built from mUser
 * to the write characteristic. Unbinding closes the GATT client.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;

import java.util.UUID;

/**
 * 体脂秤（"VScale"）BLE连接服务。
 * 协议：服务 FFF0，写特征 FFF1，通知特征 FFF4。
 * 写入：{0x01, 性别, 年龄, 身高cm} 下发用户资料并开始称量；{0x02, 性别, 年龄, 身高cm} 开始测试。
 * 通知：首字节为帧类型 0x00 应答（[1]为0表示成功），0x02 实时体重（[1]整数千克），
 * 0x0C 稳定体重（[4-5]），0x06 最终结果（[4-18]，见FatscaleUserFragment.showResult）。
 */
public class BluetoothLeService extends Service {

	private static final String TAG = BluetoothLeService.class.getSimpleName();

	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor: writing the enable value to it
	 * makes the scale send notifications.
	 */
	public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final byte CMD_USER = 0x01;
	public static final byte CMD_START = 0x02;

	public static final byte FRAME_REPLY = 0x00;
	public static final byte FRAME_LIVE = 0x02;
	public static final byte FRAME_FINISH = 0x06;
	public static final byte FRAME_WEIGHT = 0x0C;

	/** 发给界面的消息 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_STATE_CONNECTED = 5;
	public static final int MESSAGE_FINISH = 6;
	public static final int MESSAGE_RESPONSE = 7;
	public static final int MESSAGE_START_TEST = 8;
	public static final int MESSAGE_ERROR = 9;
	public static final int MESSAGE_STATE_DISCONNECTED = 10;
	public static final int MESSAGE_STATE_DISCOVERED = 11;
	public static final int MESSAGE_FINISH_WEIGHT = 12;

	private final IBinder mBinder = new LocalBinder();

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/**
	 * Set to CONNECTING by connect, to CONNECTED or DISCONNECTED by the callback, and to
	 * DISCONNECTED by close.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private Handler mHandler;
	/**
	 * Supplies sex, age and height for each command. readWeight, startTest and setUser replace it,
	 * the first two only with a non-null user.
	 */
	private T_WristBandUser mUser;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the GATT client when clients unbind, so no connection outlives its binding.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Android runs these callbacks on a binder thread, not the main thread, so results reach the
	 * UI only through the Handler.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.d(TAG, "onConnectionStateChange " + status + "," + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				sendMessage(MESSAGE_STATE_CONNECTED, null);
				// getService finds nothing until discovery completes and onServicesDiscovered
				// runs.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				// A disconnect with GATT_SUCCESS is a normal disconnect; any other status is
				// reported as MESSAGE_ERROR.
				sendMessage(status == BluetoothGatt.GATT_SUCCESS ? MESSAGE_STATE_DISCONNECTED : MESSAGE_ERROR, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(UUID_SERVICE) != null) {
				mBluetoothGatt = gatt;
				// Notifications are requested before MESSAGE_STATE_DISCOVERED goes out, so the UI
				// may send commands right after that message.
				setCharacteristicNotification(true);
				sendMessage(MESSAGE_STATE_DISCOVERED, null);
			} else {
				Logger.w(TAG, "onServicesDiscovered no scale service, status " + status);
				sendMessage(MESSAGE_ERROR, null);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			if (status != BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MESSAGE_ERROR, value);
			} else if (value != null && value.length > 0 && value[0] == CMD_START) {
				sendMessage(MESSAGE_START_TEST, value);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			// Every frame type needs its type byte plus at least one more, so shorter values are
			// dropped.
			if (data == null || data.length < 2) {
				return;
			}
			switch (data[0]) {
			case FRAME_REPLY:
				sendMessage(MESSAGE_RESPONSE, data);
				break;
			case FRAME_LIVE:
				sendMessage(MESSAGE_READ, data);
				break;
			case FRAME_WEIGHT:
				// The weight sits at indices 4–5, so 6 bytes are needed. The final result spans
				// indices 4–18, so that frame needs 19; shorter frames are dropped silently.
				if (data.length >= 6) {
					sendMessage(MESSAGE_FINISH_WEIGHT, data);
				}
				break;
			case FRAME_FINISH:
				if (data.length >= 19) {
					sendMessage(MESSAGE_FINISH, data);
				}
				break;
			default:
				Logger.w(TAG, "unknown frame " + data[0]);
				break;
			}
		}
	};

	private void sendMessage(int what, byte[] data) {
		// Messages sent before setHandler are lost.
		if (mHandler != null) {
			mHandler.obtainMessage(what, data).sendToTarget();
		}
	}

	public boolean initialize() {
		// If the system service or its adapter is missing, the default adapter is tried; false
		// means no Bluetooth adapter at all.
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return mBluetoothAdapter != null;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Logger.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// 已连接同一台设备时直接复用
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null
				&& mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			// Replays both messages, so a newly set handler sees the same sequence as after a
			// fresh connect and discovery.
			sendMessage(MESSAGE_STATE_CONNECTED, null);
			sendMessage(MESSAGE_STATE_DISCOVERED, null);
			return true;
		}
		// Any earlier GATT client is closed first, so only one connection is ever open.
		close();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// autoConnect false makes a direct connection attempt. Address and state are recorded even
		// when connectGatt returns null.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		return mBluetoothGatt != null;
	}

	public int getConnectionStatus() {
		return mConnectionState;
	}

	public T_WristBandUser getWristBandUser() {
		return mUser;
	}

	public void setUser(T_WristBandUser user) {
		mUser = user;
	}

	/**
	 * 下发用户资料，秤据此开始称量并计算体脂数据
	 */
	public boolean readWeight(T_WristBandUser user) {
		if (user != null) {
			mUser = user;
		}
		return writeCommand(CMD_USER);
	}

	/**
	 * 开始测试，使用当前家庭成员的资料
	 */
	public boolean startTest() {
		T_WristBandUser user = ExDBController.INSTANCE.getWristBandUser(GlobalSettings.INSTANCE.getCurrentFamilyAccountId());
		if (user != null) {
			mUser = user;
		}
		return writeCommand(CMD_START);
	}

	private boolean writeCommand(byte cmd) {
		BluetoothGattCharacteristic ch = getCharacteristic(UUID_WRITE);
		if (ch == null || mUser == null) {
			Logger.w(TAG, "writeCommand: no characteristic or user");
			sendMessage(MESSAGE_ERROR, null);
			return false;
		}
		// An unknown sex defaults to 1, and age and height to 0. Each value is cast to byte,
		// keeping only its low 8 bits: height 175 is sent as 0xAF, and 300 would become 44.
		int sex = mUser.getSex() == null ? 1 : mUser.getSex();
		int age = mUser.getAge() == null ? 0 : mUser.getAge();
		int height = mUser.getHeight() == null ? 0 : mUser.getHeight();
		ch.setValue(new byte[] { cmd, (byte) sex, (byte) age, (byte) height });
		// Returns only whether the write was started; its outcome arrives in
		// onCharacteristicWrite.
		return mBluetoothGatt.writeCharacteristic(ch);
	}

	public void setCharacteristicNotification(boolean enabled) {
		BluetoothGattCharacteristic ch = getCharacteristic(UUID_NOTIFY);
		if (ch == null) {
			return;
		}
		// Enabling notifications locally is not enough; the scale starts sending only after the
		// descriptor write below.
		mBluetoothGatt.setCharacteristicNotification(ch, enabled);
		BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID_CCC);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
		// Null until discovery has found the scale service.
		return service == null ? null : service.getCharacteristic(uuid);
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	}
}
