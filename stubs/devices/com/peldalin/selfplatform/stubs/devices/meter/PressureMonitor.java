// Stand-in for the "BOLUTEK" blood pressure monitor (classic Bluetooth SPP), test sources only. Frames
// 42 50 L type data.. sum, as BloodPressureService defines them. On start (type 01) it acknowledges
// (type 07, status 0 0), pumps the cuff up past the given systolic value and lets it down to the diastolic
// one in live frames (type 02, pressure big-endian), then sends the result (type 06: systolic, diastolic,
// pulse). Told to fail, it answers start with a non-zero status. Stop (type 02) is acknowledged.
package com.peldalin.selfplatform.stubs.devices.meter;

public class PressureMonitor extends SppMeter {
    public static final String ADDRESS = "00:15:83:4B:20:02";

    private volatile int mSystolic, mDiastolic, mPulse;
    private volatile int mError = 0;
    /** Time between two live pressure frames. */
    public volatile long stepMillis = 30;

    public PressureMonitor() {
        super("BOLUTEK", ADDRESS);
    }

    /** The next measurement gives these values. */
    public void setReading(int systolic, int diastolic, int pulse) {
        mSystolic = systolic;
        mDiastolic = diastolic;
        mPulse = pulse;
        mError = 0;
    }

    /** The next start is refused with this status code. */
    public void setError(int code) {
        mError = code;
    }

    @Override
    protected void onFrame(byte[] f) throws Exception {
        if (f.length < 5 || f[0] != 0x42 || f[1] != 0x50 || checksum(f) != f[f.length - 1]) {
            return;
        }
        if (f[3] == 2) {
            reply(0);
            return;
        }
        if (f[3] != 1) {
            return;
        }
        reply(mError);
        if (mError != 0) {
            return;
        }
        int top = mSystolic + 20;
        for (int p = 10; p <= top; p += 10) {
            live(p);
        }
        for (int p = top - 10; p >= mDiastolic; p -= 10) {
            live(p);
        }
        send((byte) 0x42, (byte) 0x50, (byte) 5, (byte) 6, (byte) mSystolic, (byte) mDiastolic, (byte) mPulse, (byte) 0);
    }

    private void reply(int status) throws Exception {
        send((byte) 0x42, (byte) 0x50, (byte) 4, (byte) 7, (byte) 0, (byte) status, (byte) 0);
    }

    private void live(int pressure) throws Exception {
        send((byte) 0x42, (byte) 0x50, (byte) 4, (byte) 2, (byte) (pressure >> 8), (byte) pressure, (byte) 0);
        pause(stepMillis);
    }
}
