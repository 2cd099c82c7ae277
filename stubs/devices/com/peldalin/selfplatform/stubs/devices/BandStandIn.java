// Stand-in for the Bluetooth LE wristband ("Bracelet-NNNN"), not the real device: it plays the band's side over
// Robolectric's Bluetooth shadows. It is seen in an LE scan, serves the pedometer service F000FF00-... through
// ShadowBluetoothGatt, answers the app's GATT callback for each read and write, keeps the profile, time and alarm
// written to it, and computes the 5-minute records (FF03) and the day's totals (FF07) from the steps, distance
// and calories it is given with walk(...).
package com.peldalin.selfplatform.stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BandStandIn {

    public static final UUID SERVICE = uuid("FF00");
    public static final UUID ALARM = uuid("FF01");
    public static final UUID PROFILE = uuid("FF02");
    public static final UUID RECORD = uuid("FF03");
    public static final UUID TIME = uuid("FF05");
    public static final UUID PAIR = uuid("FF06");
    public static final UUID DAILY = uuid("FF07");

    /** One 5-minute record as the band stores it. */
    private static class Slot {
        final Calendar at;
        final int steps;
        final float distance;
        final float calorie;

        Slot(Calendar at, int steps, float distance, float calorie) {
            this.at = at;
            this.steps = steps;
            this.distance = distance;
            this.calorie = calorie;
        }
    }

    private final BluetoothAdapter mAdapter;
    private final String mName;
    private final BluetoothDevice mDevice;
    private final List<Slot> mSlots = new ArrayList<>();
    private int mSent = 0;
    private boolean mPairing = false;
    private boolean mCodeAccepted = false;

    /** What the app wrote: profile, clock, alarm, pairing. */
    public volatile boolean paired = false;
    public int height = -1, weight = -1, sex = -1, age = -1, goal = -1;
    public volatile Calendar time = null;
    public volatile byte[] alarm = null;
    public int writes = 0;

    /**
     * Puts the band in range of the phone's adapter (switched on) under the given name and address.
     */
    public static BandStandIn start(Context app, String name, String address) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return new BandStandIn(adapter, adapter.getRemoteDevice(address), name);
    }

    private BandStandIn(BluetoothAdapter adapter, BluetoothDevice device, String name) {
        mAdapter = adapter;
        mDevice = device;
        mName = name;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** Characters 9 to 12 of the name. */
    public String pairCode() {
        return mName.substring(9, 13);
    }

    /** The wearer walked: one 5-minute record at the given time. */
    public synchronized void walk(Calendar at, int steps, float distance, float calorie) {
        Calendar c = (Calendar) at.clone();
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) - c.get(Calendar.MINUTE) % 5);
        mSlots.add(new Slot(c, steps, distance, calorie));
    }

    /** Sends the band's advertisement to every LE scan running on the adapter. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
            cb.onLeScan(mDevice, -60, new byte[0]);
        }
    }

    /** Steps, distance x10 and calorie x10 of the band's current day, as FF07 reports them. */
    public synchronized long[] dayTotals() {
        Calendar today = time != null ? time : Calendar.getInstance();
        long steps = 0, distance = 0, calorie = 0;
        for (Slot s : mSlots) {
            if (s.at.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && s.at.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                steps += s.steps;
                distance += Math.round(s.distance * 10);
                calorie += Math.round(s.calorie * 10);
            }
        }
        return new long[]{steps, distance, calorie};
    }

    private void onNewGatt(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{ALARM, PROFILE, TIME, PAIR}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID u : new UUID[]{RECORD, DAILY}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(new byte[0]);
            service.addCharacteristic(c);
        }
        shadow.addDiscoverableService(service);
        final BluetoothGattCallback app = shadow.getGattCallback();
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
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, written(c.getUuid(), c.getValue()));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                c.setValue(RECORD.equals(c.getUuid()) ? nextRecord() : daily());
                app.onCharacteristicRead(g, c, BluetoothGatt.GATT_SUCCESS);
            }
        });
        // The link comes up after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    /** Keeps what was written and answers the write's status. */
    private synchronized int written(UUID uuid, byte[] v) {
        writes++;
        if (PAIR.equals(uuid) && v.length == 1) {
            if (v[0] == 1) {
                mPairing = true;
                mCodeAccepted = false;
            } else {
                paired = mPairing && mCodeAccepted;
                mPairing = false;
            }
            return BluetoothGatt.GATT_SUCCESS;
        } else if (PAIR.equals(uuid) && v.length == 4) {
            mCodeAccepted = mPairing && new String(v).equals(pairCode());
            return mCodeAccepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
        } else if (PROFILE.equals(uuid) && v.length == 6) {
            height = v[0] & 0xFF;
            weight = v[1] & 0xFF;
            sex = v[2] & 0xFF;
            age = v[3] & 0xFF;
            goal = (v[4] & 0xFF) | (v[5] & 0xFF) << 8;
            return BluetoothGatt.GATT_SUCCESS;
        } else if (TIME.equals(uuid) && v.length == 6) {
            time = Calendar.getInstance();
            time.clear();
            time.set(2000 + v[0], v[1], v[2] + 1, v[3], v[4], v[5]);
            return BluetoothGatt.GATT_SUCCESS;
        } else if (ALARM.equals(uuid) && v.length == 8) {
            alarm = Arrays.copyOf(v, 8);
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_FAILURE;
    }

    /** The oldest record not yet read, or the all-0xFF record once every record has been read. */
    private synchronized byte[] nextRecord() {
        byte[] r = new byte[12];
        if (mSent >= mSlots.size()) {
            Arrays.fill(r, 1, 6, (byte) 0xFF);
        } else {
            Slot s = mSlots.get(mSent++);
            int distance = Math.round(s.distance * 10);
            r[1] = (byte) s.at.get(Calendar.MINUTE);
            r[2] = (byte) s.at.get(Calendar.HOUR_OF_DAY);
            r[3] = (byte) (s.at.get(Calendar.DAY_OF_MONTH) - 1);
            r[4] = (byte) s.at.get(Calendar.MONTH);
            r[5] = (byte) (s.at.get(Calendar.YEAR) - 2000);
            r[7] = (byte) s.steps;
            r[8] = (byte) (s.steps >> 8);
            r[9] = (byte) distance;
            r[10] = (byte) (distance >> 8);
            r[11] = (byte) Math.round(s.calorie * 10);
        }
        for (int i = 1; i < 12; i++) {
            r[0] ^= r[i];
        }
        return r;
    }

    /** The day's totals: u32 LE steps at 4, distance x10 at 8, calorie x10 at 12. */
    private synchronized byte[] daily() {
        Calendar today = time != null ? time : Calendar.getInstance();
        long[] t = dayTotals();
        byte[] r = new byte[16];
        r[0] = (byte) (today.get(Calendar.YEAR) - 2000);
        r[1] = (byte) today.get(Calendar.MONTH);
        r[2] = (byte) (today.get(Calendar.DAY_OF_MONTH) - 1);
        for (int k = 0; k < 3; k++) {
            for (int b = 0; b < 4; b++) {
                r[4 + 4 * k + b] = (byte) (t[k] >> (8 * b));
            }
        }
        return r;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("F000" + shortId + "-0451-4000-B000-000000000000");
    }
}
