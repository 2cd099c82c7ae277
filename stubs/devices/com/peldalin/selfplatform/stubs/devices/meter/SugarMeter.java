// Stand-in for the "Sinocare" blood sugar meter (classic Bluetooth SPP, third address octet 0E), test
// sources only. Frames 53 4E L 00 04 type data.. sum. On the app's read command (type 04) it answers
// "testing" (type 0A), then after a moment the reading it was given (type 04: YY MM DD hh mm, value in
// tenths of mmol/L, big-endian), or an error (type 02) when told to.
package com.peldalin.selfplatform.stubs.devices.meter;

import java.util.Calendar;

public class SugarMeter extends SppMeter {
    public static final String ADDRESS = "00:1A:0E:35:7C:01";

    private volatile int mTenths;
    private volatile int mError = -1;
    /** Time between "testing" and the result. */
    public volatile long measureMillis = 400;

    public SugarMeter() {
        super("Sinocare", ADDRESS);
    }

    /** The next measurement gives this value in mmol/L. */
    public void setReading(double mmolPerL) {
        mTenths = (int) Math.round(mmolPerL * 10);
        mError = -1;
    }

    /** The next measurement fails with this error code. */
    public void setError(int code) {
        mError = code;
    }

    @Override
    protected void onFrame(byte[] f) throws Exception {
        if (f.length < 9 || f[0] != 0x53 || f[1] != 0x4E || f[5] != 4 || checksum(f) != f[f.length - 1]) {
            return;
        }
        send((byte) 0x53, (byte) 0x4E, (byte) 5, (byte) 0, (byte) 4, (byte) 0x0A, (byte) 0, (byte) 0);
        pause(measureMillis);
        if (mError >= 0) {
            send((byte) 0x53, (byte) 0x4E, (byte) 6, (byte) 0, (byte) 4, (byte) 2, (byte) 0, (byte) mError, (byte) 0);
            return;
        }
        Calendar c = Calendar.getInstance();
        send((byte) 0x53, (byte) 0x4E, (byte) 11, (byte) 0, (byte) 4, (byte) 4,
                (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) (mTenths >> 8), (byte) mTenths, (byte) 0);
    }
}
