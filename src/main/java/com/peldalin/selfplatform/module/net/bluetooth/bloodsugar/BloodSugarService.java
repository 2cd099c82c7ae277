/*
 * Manages one Bluetooth RFCOMM link to the device and reports its events to a caller-supplied
 * Handler as numbered messages. connect starts a ConnectThread that opens the socket. On success
 * it calls connected, which starts a ReadDataThread; that thread feeds each received chunk to the
 * shared BSProtocolCmd decoder and posts a message for each decoded frame. mState, mConnectThread
 * and mReadDataThread are shared between the caller and these threads, and the code changes them
 * under m_objLock. Outgoing commands are sent only while mState is 2, which is set once the read
 * thread has started.
 */
package com.peldalin.selfplatform.module.net.bluetooth.bloodsugar;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.peldalin.selfplatform.common.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BloodSugarService {

	private static final String TAG = BloodSugarService.class.getSimpleName();

	private class ConnectThread extends Thread {

		private final BluetoothDevice mmDevice;

		private final BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device
						.createRfcommSocketToServiceRecord(BloodSugarService.UUID_SPP_SECURE);
			} catch (IOException e) {
				Logger.e(BloodSugarService.TAG, "Create socket failed.", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			Logger.i(BloodSugarService.TAG, "BEGIN ConnectThread:");
			setName(ConnectThread.class.getSimpleName());
			// An active discovery scan slows the connection, so it is cancelled before connecting.
			mAdapter.cancelDiscovery();
			// A socket that could not be created is reported as a failed connect.
			if (mmSocket == null) {
				connectFailed();
				return;
			}
			try {
				mmSocket.connect();
			} catch (IOException e) {
				Logger.i(BloodSugarService.TAG, "connect  IOException");
				try {
					Logger.e(BloodSugarService.TAG, "Connect Failed.", e);
					mmSocket.close();
				} catch (IOException e2) {
					Logger.e(BloodSugarService.TAG, "unable to close()", e2);
				}
				connectFailed();
				return;
			}
			// Clearing mConnectThread first keeps connected() from calling cancel on this thread,
			// which would close the socket it is handing over.
			synchronized (m_objLock) {
				mConnectThread = null;
			}
			mHandler.obtainMessage(5).sendToTarget();
			BloodSugarService.this.connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Logger.e(BloodSugarService.TAG, "unable to close()", e);
			}
		}
	}

	private class ReadDataThread extends Thread {

		private InputStream mmInStream;

		private OutputStream mmOutStream;

		final BluetoothSocket mmSocket;

		public ReadDataThread(BluetoothSocket socket) {
			Logger.d(BloodSugarService.TAG, "Create Connected Thread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Logger.e(BloodSugarService.TAG, "Sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Logger.i(BloodSugarService.TAG, "BEGIN ConnectedThread");
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				try {
					// Blocks until data arrives; closing the socket from stop() or connected()
					// makes it throw, which ends the loop below.
					int bytesRead = mmInStream.read(buffer);
					if (bytesRead < 0) {
						Logger.e(BloodSugarService.TAG, "Read failed: end of stream.");
						disconnect();
						cancel();
						break;
					}
					Logger.d(BloodSugarService.TAG,
							"buffer[" + bytesRead + "]:" + buffer[0] + ","
									+ buffer[1] + "," + buffer[2] + ","
									+ buffer[3] + "," + buffer[4] + ","
									+ buffer[5]);
					// Non-null only once a whole frame is in. The status that frame set picks the
					// message. The shared result array is copied, so the next frame cannot
					// overwrite it before the handler reads it.
					byte[] dataResult = BloodSugarService.this.mCommand
							.decodeByte(bytesRead, buffer);
					if (dataResult != null) {
						dataResult = dataResult.clone();
						// decodeByte sets status 5 for a type-10 frame, 6 for type 2 and 4 for
						// type 4, so each frame type maps to its own message number here.
						switch (BloodSugarService.this.mCommand.getCurrentStatus()) {
						case 5:
							BloodSugarService.this.mHandler.obtainMessage(8, 0, 0,null).sendToTarget();
							break;
						
						case 2:
							BloodSugarService.this.mHandler.obtainMessage(7, dataResult).sendToTarget();
							break;

						case 4:
							BloodSugarService.this.mHandler.obtainMessage(6, dataResult).sendToTarget();
							break;
							
						case 6:
							BloodSugarService.this.mHandler.obtainMessage(9, dataResult).sendToTarget();
							break;
							
						case 3:
							BloodSugarService.this.mHandler.obtainMessage(2, dataResult).sendToTarget();
							break;
						}
					}
				} catch (IOException e) {
					Logger.e(BloodSugarService.TAG, "Read failed.", e);
					disconnect();
					cancel();
					break;
				}
			}

		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public boolean isConnected() {
			return mmSocket.isConnected();
		}

		/**
		 * If closing either stream throws, the socket itself is closed instead.
		 */
		public void disconnect() {
			try {
				mmInStream.close();
				mmOutStream.close();
			} catch (IOException e) {
				cancel();
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				// Message 3 carries the written bytes back to the handler and is posted only when
				// the write didn't throw.
				BloodSugarService.this.mHandler.obtainMessage(3, -1, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
				Logger.e(BloodSugarService.TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Logger.e(BloodSugarService.TAG, "Cannot close socket.", e);
			}
		}
	}

	private static int BUFFER_SIZE = 128;

	/**
	 * The standard Serial Port Profile service UUID.
	 */
	public static final UUID UUID_SPP_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private Context mContext;

	private Handler mHandler;

	private int mState;

	private ConnectThread mConnectThread;

	private ReadDataThread mReadDataThread;

	private BSProtocolCmd mCommand;

	private Object m_objLock;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

	public BloodSugarService(Context context, Handler handler) {
		mContext = null;
		mHandler = null;
		mCommand = null;
		m_objLock = new Object();
		mContext = context;
		mHandler = handler;
		mState = 0;
		mCommand = new BSProtocolCmd();
	}
	
	/**
	 * Returns true in every case and drops any exception from connect; a failed connection is
	 * reported only as message 10 from the connect thread.
	 */
	public boolean pairDevice(BluetoothDevice device) {
		try {
			connect(device);
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Called on the connect thread: the state becomes 3 and the handler gets message 10 with no
	 * data.
	 */
	private void connectFailed() {
		setState(3);
		mHandler.obtainMessage(10, null).sendToTarget();
	}

	private void setState(int state) {
		synchronized (m_objLock) {
			Logger.d(TAG, "SetState " + mState + " => " + state);
			mState = state;
		}
	}

	/**
	 * Any existing connect thread is cancelled first, which closes its socket. The state is 1
	 * while the new attempt runs.
	 */
	public void connect(BluetoothDevice device) throws Exception {
		synchronized (m_objLock) {
			Logger.d(TAG, "Connect to " + device);
			if (mState == 1 && mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			mConnectThread = new ConnectThread(device);
			mConnectThread.start();
			setState(1);
		}
	}

	/**
	 * Runs on the connect thread. Any earlier read thread is cancelled, which closes its socket,
	 * before the new one starts. State 2 then lets write() send.
	 */
	private void connected(BluetoothSocket socket, BluetoothDevice device) {
		synchronized (m_objLock) {
			Logger.d(TAG, "Connected with " + device);
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if (mReadDataThread != null) {
				mReadDataThread.cancel();
				mReadDataThread = null;
			}
			mReadDataThread = new ReadDataThread(socket);
			mReadDataThread.start();
			setState(2);
		}
	}

	public int getState() {
		synchronized (m_objLock) {
			return mState;
		}
	}

	public void write(byte[] out) {
		try {
			synchronized (m_objLock) {
				// Writes made in any other state are dropped without notice. Holding the lock
				// keeps stop() from clearing mReadDataThread during the write.
				if (mState == 2) {
					mReadDataThread.write(out);
				}
			}
		} catch (Exception ex) {
			Logger.e(TAG, TAG, ex);
		}
	}

	/**
	 * Closing the streams and the socket makes the read thread's blocked read fail, so that thread
	 * exits. The state becomes 0 once the lock is released.
	 */
	public void stop() {
		synchronized (m_objLock) {
			Logger.d(TAG, "Stop all thread...");
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}

			if (mReadDataThread != null) {
				mReadDataThread.disconnect();
				mReadDataThread.cancel();
				mReadDataThread = null;
			}
		}
		setState(0);
	}

	public void startDevice() {
		// Sends the 9-byte type-4 frame.
		byte[] results = mCommand.readResult();
		Logger.d(TAG, "startDevice =>" + results.length);
		write(results);
	}

	public void stopDevice() {
		byte[] results = mCommand.stopDevice();
		if(results != null) {
			Logger.d(TAG, "stopDevice =>" + results.length);
			write(results);
		}
	}


	/**
	 * False when no read thread exists; otherwise reports the read thread's socket.
	 * BluetoothSocket.isConnected needs API level 14, which is why that method carries the
	 * TargetApi annotation.
	 */
	public boolean isConncted() {
		boolean ret = false;
		if (mReadDataThread != null) {
			ret = mReadDataThread.isConnected();
		}
		return ret;
	}
}
