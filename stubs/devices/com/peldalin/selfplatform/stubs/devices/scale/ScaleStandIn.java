// Stand-in for the Bluetooth LE body-fat scale ("VScale"), not the real device: it plays the scale's side over
// Robolectric's Bluetooth shadows. It is seen in a running LE scan, serves service FFF0 (write FFF1, notify FFF4,
// as BluetoothLeService defines them) through ShadowBluetoothGatt, reads the profile the app writes
// ({cmd, sex, age, height}) and, from the weight and body-fat percentage it is given with stepOn(...), computes
// the frames it notifies: the reply, live weights, the stable weight and the final body composition.
package com.peldalin.selfplatform.stubs.devices.scale;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.peldalin.selfplatform.module.net.bluetooth.fatscale.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ScaleStandIn {

    public static final String ADDRESS = "0C:FA:7E:00:00:01";

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice mDevice;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic mNotify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    private double mWeight;
    private double mFat;
    private int mSex, mAge, mHeight;
    private byte[] mLastFinal;

    public ScaleStandIn() {
        shadowOf(mAdapter).setEnabled(true);
        mDevice = mAdapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName("VScale");
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
    }

    /** A person of this weight (kg) and body fat (%) stands on the scale. */
    public void stepOn(double weightKg, double fatPercent) {
        mWeight = weightKg;
        mFat = fatPercent;
    }

    /** Shows itself to every LE scan that is running; false when nobody scans. */
    public boolean advertise() {
        boolean seen = false;
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(mAdapter).getLeScanCallbacks()) {
            cb.onLeScan(mDevice, -50, new byte[0]);
            seen = true;
        }
        return seen;
    }

    /** The last profile the app wrote: {sex, age, height}. */
    public int[] profile() {
        return new int[] { mSex, mAge, mHeight };
    }

    public byte[] lastFinalFrame() {
        return mLastFinal;
    }

    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CCC,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(mNotify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mNotify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        // sits between the shadow and the app to see what the app writes
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] cmd = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                mMain.post(() -> measure(g, app, cmd));
            }
        });
        mMain.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void measure(BluetoothGatt gatt, BluetoothGattCallback app, byte[] cmd) {
        if (cmd.length < 4 || (cmd[0] != BluetoothLeService.CMD_USER && cmd[0] != BluetoothLeService.CMD_START)) {
            notify(gatt, app, new byte[] { BluetoothLeService.FRAME_REPLY, 1 });
            return;
        }
        mSex = cmd[1] & 0xff;
        mAge = cmd[2] & 0xff;
        mHeight = cmd[3] & 0xff;
        notify(gatt, app, new byte[] { BluetoothLeService.FRAME_REPLY, 0 });
        // the weight settles in three steps
        for (int i = 1; i <= 3; i++) {
            notify(gatt, app, new byte[] { BluetoothLeService.FRAME_LIVE, (byte) Math.round(mWeight * i / 3) });
        }
        byte[] stable = new byte[6];
        stable[0] = BluetoothLeService.FRAME_WEIGHT;
        put16(stable, 4, mWeight * 10);
        notify(gatt, app, stable);
        mLastFinal = finalFrame();
        notify(gatt, app, mLastFinal);
    }

    /** Body composition from weight, fat % and the profile (sex 1 male, 2 female; age; height cm). */
    private byte[] finalFrame() {
        double lean = mWeight * (1 - mFat / 100);
        double bone = lean * 0.05;
        double water = (100 - mFat) * 0.73;
        double muscle = (lean - bone) * 0.8 / mWeight * 100;
        int visceral = (int) Math.max(1, Math.round(mFat / 2 + (mAge - 30) / 10.0));
        double bmr = 10 * mWeight + 6.25 * mHeight - 5 * mAge + (mSex == 1 ? 5 : -161);
        double bmi = mHeight > 0 ? mWeight / Math.pow(mHeight / 100.0, 2) : 0;
        byte[] f = new byte[19];
        f[0] = BluetoothLeService.FRAME_FINISH;
        f[1] = (byte) mSex;
        f[2] = (byte) mAge;
        f[3] = (byte) mHeight;
        put16(f, 4, mWeight * 10);
        put16(f, 6, mFat * 10);
        put16(f, 8, water * 10);
        put16(f, 10, bone * 10);
        put16(f, 12, muscle * 10);
        f[14] = (byte) visceral;
        put16(f, 15, bmr);
        put16(f, 17, bmi * 10);
        return f;
    }

    private static void put16(byte[] b, int at, double value) {
        int v = (int) Math.round(value);
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCallback app, byte[] frame) {
        mMain.post(() -> {
            mNotify.setValue(frame);
            app.onCharacteristicChanged(gatt, mNotify);
        });
    }
}
