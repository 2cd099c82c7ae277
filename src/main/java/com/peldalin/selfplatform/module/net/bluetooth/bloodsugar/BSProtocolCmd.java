/*
 * Builds outgoing command frames and reassembles incoming byte chunks into whole frames for a
 * Bluetooth blood-sugar device. A frame is the two head bytes, then a length byte that counts the
 * bytes after it, then the two CMD_DEVICE_CODE bytes, a command type byte and its data. decodeByte
 * keeps partial data across calls and, once a frame is complete, records a status that callers
 * read right after through getCurrentStatus.
 */
package com.peldalin.selfplatform.module.net.bluetooth.bloodsugar;

import com.peldalin.selfplatform.common.utils.Logger;

import java.nio.ByteBuffer;

public class BSProtocolCmd {

	private static int BUFFER_SIZE = 128;

	private static final byte[] CMD_REQUEST_HEAD = { 0x53, 0x4e };

	private static final byte[] CMD_DEVICE_CODE = { 0x00, 0x04 };

	/**
	 * Set to 5, 6 or 4 by the type of the last decoded frame; starts at 2 and is left alone by
	 * frames of any other type.
	 */
	private int mCurStatus;

	private ByteBuffer mData_status;

	private ByteBuffer mData_recv;

	private ByteBuffer mData_result;

	private int mRecvDataLen;

	/**
	 * Length byte of the frame being assembled, or 0 until its first three bytes have arrived and
	 * passed the checks.
	 */
	private int mProtocolLen;

	public BSProtocolCmd() {
		mCurStatus = 2;
		mData_status = null;
		mData_recv = null;
		mData_result = null;
		mRecvDataLen = 0;
		mProtocolLen = 0;
		mData_status = ByteBuffer.allocate(2);
		mData_recv = ByteBuffer.allocate(BUFFER_SIZE);
		mData_result = ByteBuffer.allocate(BUFFER_SIZE);
	}

	public int getCurrentStatus() {
		return mCurStatus;
	}

	private void resetRecvData() {
		mData_recv.clear();
		mRecvDataLen = 0;
		mProtocolLen = 0;
	}

	void dumpData(int len, byte[] data) {
		Logger.d("dumpData", "len= " + len);
		for (int i = 0; i < len; i++) {
			Logger.d("dumpData", "[" + i + "]" + data[i]);
		}

	}

	/**
	 * Accumulates received bytes until a whole frame is present. A frame starts
	 * with the request head, followed by the payload length at index 2; the
	 * command type is at index 5 and its data follows from index 6.
	 */
	public byte[] decodeByte(int datalen, byte[] data) {
		if (data == null || datalen <= 0 || datalen > data.length) {
			return null;
		}
		// A chunk that doesn't fit drops the partial frame and starts over; a chunk larger than
		// the whole buffer is refused.
		if (datalen > mData_recv.remaining()) {
			resetRecvData();
			if (datalen > mData_recv.remaining()) {
				return null;
			}
		}
		mData_recv.put(data, 0, datalen);
		mRecvDataLen += datalen;
		byte confirm[] = null;
		Logger.d("decodeByte", "mProtocolLen=" + mProtocolLen
				+ ";mRecvDataLen=" + mRecvDataLen);
		dumpData(mRecvDataLen, mData_recv.array());
		if (mProtocolLen == 0 && mRecvDataLen >= 3) {
			// Bytes are signed, so a length byte above 127 is negative and fails the < 5 test; the
			// +3 test keeps the whole frame inside the 128-byte buffer.
			if (mData_recv.get(0) != CMD_REQUEST_HEAD[0]
					|| mData_recv.get(1) != CMD_REQUEST_HEAD[1]
					|| mData_recv.get(2) < 5
					|| mData_recv.get(2) + 3 > mData_recv.capacity()) {
				resetRecvData();
				return null;
			}
			mProtocolLen = mData_recv.get(2);
		}
		// Example: a length byte of 6 completes the frame at 9 bytes. Any bytes past that in the
		// same chunk are lost to the reset.
		if (mRecvDataLen >= mProtocolLen + 3) {
			switch (mData_recv.get(5)) {
			case 10:
				confirm = null;
				mCurStatus = 5;
				mData_result.clear();
				mData_result.put((byte) 0);
				// The array returned is the result buffer's own 128-byte backing array, reused for
				// every frame; only the bytes put above carry data, and the caller isn't told how
				// many.
				confirm = mData_result.array();
				break;

			case 2:
				confirm = null;
				mCurStatus = 6;
				mData_result.clear();
				mData_result.put(mData_recv.get(6));
				mData_result.put(mData_recv.get(7));
				confirm = mData_result.array();
				break;

			case 4:
				confirm = null;
				mCurStatus = 4;
				mData_result.clear();
				mData_result.put(mData_recv.get(6));
				mData_result.put(mData_recv.get(7));
				mData_result.put(mData_recv.get(8));
				mData_result.put(mData_recv.get(9));
				mData_result.put(mData_recv.get(10));
				mData_result.put(mData_recv.get(11));
				mData_result.put(mData_recv.get(12));
				confirm = mData_result.array();
				break;
			}
			resetRecvData();
		}

		return confirm;
	}

	/**
	 * Returns null for any type except 1 and 4. Example: the type-4 frame has 9 bytes, which is
	 * its length byte 6 plus the 3 bytes before it.
	 */
	public byte[] encodeCmdData(byte cmdType, byte[] data) {
		byte buffer[] = null;
		switch (cmdType) {
		case 1:
			buffer = new byte[] { CMD_REQUEST_HEAD[0], CMD_REQUEST_HEAD[1],
					8, CMD_DEVICE_CODE[0], CMD_DEVICE_CODE[1], 1, 0x53,0x49,0x4E,0x4F,0x46 };
			break;
		case 4:
			buffer = new byte[] { CMD_REQUEST_HEAD[0], CMD_REQUEST_HEAD[1],
					6, CMD_DEVICE_CODE[0], CMD_DEVICE_CODE[1], 4, 0, 0, 14};
			break;
		}
		return buffer;
	}

	public byte[] readResult() {
		return encodeCmdData((byte) 4, null);
	}

	public byte[] stopDevice() {
		return encodeCmdData((byte) 11, null);
	}
}
