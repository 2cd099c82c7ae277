/*
 * Talks to the monitor over an RFCOMM serial socket and reports through a Handler. pairDevice
 * starts a ConnectThread. On success, connected() swaps it for a ReadDataThread and sets state 2;
 * on failure the state becomes 3 and message 10 is sent. The read thread feeds each byte to
 * onByte, which assembles frames and posts their payloads. startDevice and stopDevice send encoded
 * commands through the read thread's output stream. Thread references and mState are guarded by
 * m_objLock, and stop cancels both threads and returns to state 0.
 */
package com.peldalin.selfplatform.module.net.bluetooth.bloodpressure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.peldalin.selfplatform.common.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 血压计(BOLUTEK)蓝牙串口服务
 * <p>
 * Frames both ways: 42 50 L type data.. sum, where L counts the bytes after it and sum is the
 * 8-bit sum of bytes 2..n-2. The app sends type 01 (start) and 02 (stop), each without data. The
 * monitor answers type 07 (reply to a command: two status bytes, both 0 = accepted), type 02 (live
 * cuff pressure: big-endian 16 bit) and type 06 (result: systolic, diastolic, pulse).
 * <p>
 * Handler messages: 5 connected, 10 connect failed (state 3), 2 live pressure (byte[1]), 6 result
 * ([0] systolic, [1] diastolic, [2] pulse), 7 reply ([0], [1] status).
 */
public class BloodPressureService {

	private static final String TAG = BloodPressureService.class.getSimpleName();

	/**
	 * The standard Serial Port Profile UUID.
	 */
	public static final UUID UUID_SPP_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private static final byte[] CMD_HEAD = { 0x42, 0x50 };

	private static final byte TYPE_START = 1;

	private static final byte TYPE_STOP = 2;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

	private Context mContext;

	private Handler mHandler;

	/**
	 * 0 after construction or stop, 1 once a connect attempt starts, 2 once connected, 3 after a
	 * failed connect.
	 */
	private int mState = 0;

	private final Object m_objLock = new Object();

	private ConnectThread mConnectThread;

	private ReadDataThread mReadDataThread;

	public BloodPressureService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * The outcome arrives through the handler.
	 */
	public boolean pairDevice(BluetoothDevice device) {
		synchronized (m_objLock) {
			Logger.d(TAG, "Connect to " + device);
			// Closing the old socket ends an attempt still in progress before a new one begins.
			if (mConnectThread != null) {
				mConnectThread.cancel();
			}
			mConnectThread = new ConnectThread(device);
			mConnectThread.start();
			setState(1);
		}
		return true;
	}

	public int getState() {
		synchronized (m_objLock) {
			return mState;
		}
	}

	private void setState(int state) {
		synchronized (m_objLock) {
			Logger.d(TAG, "SetState " + mState + " => " + state);
			mState = state;
		}
	}

	public boolean isConncted() {
		synchronized (m_objLock) {
			return mReadDataThread != null && mReadDataThread.mmSocket.isConnected();
		}
	}

	public void startDevice() {
		write(encode(TYPE_START));
	}

	public void stopDevice() {
		write(encode(TYPE_STOP));
	}

	public void stop() {
		synchronized (m_objLock) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mReadDataThread != null) {
				mReadDataThread.cancel();
				mReadDataThread = null;
			}
		}
		setState(0);
	}

	private void write(byte[] out) {
		synchronized (m_objLock) {
			// Commands are dropped unless connected.
			if (mState != 2) {
				return;
			}
			try {
				mReadDataThread.mmOutStream.write(out);
			} catch (IOException e) {
				Logger.e(TAG, "Exception during write", e);
			}
		}
	}

	private static byte[] encode(byte type) {
		byte[] frame = { CMD_HEAD[0], CMD_HEAD[1], 2, type, 0 };
		// The sum covers the length and type bytes: start gives 42 50 02 01 03, stop gives 42 50
		// 02 02 04.
		frame[4] = (byte) (frame[2] + frame[3]);
		return frame;
	}

	private void connected(BluetoothSocket socket) {
		synchronized (m_objLock) {
			// The connect thread is dropped but not cancelled, because its socket now belongs to
			// the read thread; cancelling it would close the live link.
			mConnectThread = null;
			mReadDataThread = new ReadDataThread(socket);
			mReadDataThread.start();
			setState(2);
		}
		mHandler.obtainMessage(5).sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(UUID_SPP_SECURE);
			} catch (IOException e) {
				Logger.e(TAG, "Create socket failed.", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName(ConnectThread.class.getSimpleName());
			// Discovery still running slows a connect, so it is stopped first.
			mAdapter.cancelDiscovery();
			try {
				// If socket creation failed, mmSocket is null; connect then throws a
				// NullPointerException, which takes the same failure path.
				mmSocket.connect();
			} catch (Exception e) {
				Logger.e(TAG, "Connect Failed.", e);
				cancel();
				setState(3);
				mHandler.obtainMessage(10).sendToTarget();
				return;
			}
			connected(mmSocket);
		}

		void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Logger.e(TAG, "unable to close()", e);
			}
		}
	}

	private class ReadDataThread extends Thread {
		final BluetoothSocket mmSocket;
		final OutputStream mmOutStream;
		private final InputStream mmInStream;
		private final byte[] mFrame = new byte[64];
		private int mLen = 0;

		ReadDataThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (IOException e) {
				Logger.e(TAG, "Sockets not created", e);
			}
			mmInStream = in;
			mmOutStream = out;
		}

		public void run() {
			// A read may hold part of a frame or several frames; onByte keeps its position in mLen
			// across reads.
			byte[] buffer = new byte[64];
			while (true) {
				try {
					int n = mmInStream.read(buffer);
					if (n < 0) {
						break;
					}
					for (int i = 0; i < n; i++) {
						onByte(buffer[i]);
					}
				} catch (IOException e) {
					Logger.e(TAG, "Read failed.", e);
					break;
				}
			}
			// Ends the link after end of stream or a read error.
			cancel();
		}

		/**
		 * Collects one frame; a wrong head, length or sum drops it.
		 */
		private void onByte(byte b) {
			// Bytes 0 and 1 must be 42 50. The length byte must be at least 2 (type plus sum) and
			// leave the frame within 64 bytes, so L ≤ 61. Because bytes are signed, values 0x80
			// and up fail the b < 2 test.
			if ((mLen < 2 && b != CMD_HEAD[mLen]) || (mLen == 2 && (b < 2 || b + 3 > mFrame.length))) {
				mLen = 0;
				return;
			}
			mFrame[mLen++] = b;
			// A frame is complete at L + 3 bytes: a result frame with L = 5 is 42 50 05 06 s d p
			// sum, 8 bytes.
			if (mLen < 3 || mLen < mFrame[2] + 3) {
				return;
			}
			mLen = 0;
			// The sum sits at index L + 2 and covers indices 2..L+1. Byte addition wraps modulo
			// 256.
			int last = mFrame[2] + 2;
			byte sum = 0;
			for (int i = 2; i < last; i++) {
				sum += mFrame[i];
			}
			if (sum != mFrame[last]) {
				Logger.w(TAG, "Checksum error");
				return;
			}
			// The payload is L − 2 bytes, starting after the type byte: for L = 5 that is
			// systolic, diastolic and pulse.
			byte[] data = new byte[mFrame[2] - 2];
			System.arraycopy(mFrame, 4, data, 0, data.length);
			int type = mFrame[3];
			// The frame type is used directly as the message's what; any other type is dropped
			// after the checksum passes.
			if (type == 2 || type == 6 || type == 7) {
				mHandler.obtainMessage(type, data).sendToTarget();
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Logger.e(TAG, "Cannot close socket.", e);
			}
		}
	}
}
