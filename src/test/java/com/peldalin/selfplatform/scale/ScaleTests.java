package com.peldalin.selfplatform.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.BluetoothLeService;
import com.peldalin.selfplatform.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Opens the scale's screens the way a user does and waits for asynchronous results. */
final class ScaleTests {

    static final String ZHANG = "EHR0001";
    static final String LI = "EHR0002";

    /** A phone with Bluetooth LE and an accelerometer. */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // the shake and finish sounds play as 0.3 s clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // bindService hands the screens the scale service's binder
        Intent bind = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(BluetoothLeService.class, bind).create().get().onBind(bind));
    }

    /** Shakes the phone: one accelerometer event well above gravity. */
    static void shake() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 25f }).build());
        idle();
    }

    static void saveProfile(String ehrId, int sex, int age, int height) {
        ExDBController.INSTANCE.saveWristBandUser(new T_WristBandUser(ehrId, sex, height, 0, age, 0));
    }

    /** Starts the launcher screen and taps the home tile that opens clz. */
    static <T extends Activity> ActivityController<T> openTile(Class<T> clz) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        GridView grid = main.findViewById(R.id.home_layout);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tile = adapter.getView(i, null, grid);
            if (tile.getTag() == clz) {
                grid.performItemClick(tile, i, adapter.getItemId(i));
                break;
            }
        }
        return follow(main, clz);
    }

    /** Starts the screen that from asked for, checking it is clz. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> clz) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(clz.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(clz, next).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
