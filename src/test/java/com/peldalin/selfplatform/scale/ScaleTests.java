/*
 * Base class for the scale tests. Each test starts a HospitalServer, logs in and sets up the
 * device features and scale service that the scale screens use. Static helpers then drive
 * Robolectric's main looper, build the activities a screen started and read texts. Time moves in
 * two ways: idle() and later() run queued or delayed main-looper work, while waitFor() polls with
 * real sleeps for work that finishes elsewhere. Database helpers write profiles and read a day's
 * records through ExDBController at the scaleDay() time.
 */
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.BluetoothLeService;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Logged in as 张三 on a phone with Bluetooth LE and an accelerometer; opens screens as a user does. */
public abstract class ScaleTests {

    /**
     * EHR ids of the first two family members; tests use "EHR0003" for 王五.
     */
    static final String ZHANG = "EHR0001";
    static final String LI = "EHR0002";

    final Application app = RuntimeEnvironment.getApplication();
    HospitalServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before loginApp uses it; tearDown stops it after every test.
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
        // Bluetooth LE is declared and an accelerometer added so the scale screens find both;
        // shake() sends its event through that sensor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // the shake and finish sounds play as 0.3 s clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // bindService hands the screens the scale service's binder
        Intent bind = new Intent(app, BluetoothLeService.class);
        // The service is built and created once here, and its onBind binder is registered for its
        // component, so binding to that component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(BluetoothLeService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shakes the phone: one accelerometer event well above gravity. */
    static void shake() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The event reads 25 on z with x and y at zero. idle() then runs whatever the listeners
        // posted.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0f, 0f, 25f }).build());
        idle();
    }

    static void saveProfile(String ehrId, int sex, int age, int height) {
        // The constructor takes height before age, while this helper takes age first. The two
        // other number fields are 0.
        ExDBController.INSTANCE.saveWristBandUser(new T_WristBandUser(ehrId, sex, height, 0, age, 0));
    }

    /** 23:58 today, the time the scale screen gives a day's records. */
    static Calendar scaleDay() {
        Calendar c = Calendar.getInstance();
        // Seconds and millis are zeroed so the time equals the stored record time exactly.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 58);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The member's eight records of today by sign code. */
    static Map<Integer, String> today(String ehrId) {
        // A duplicate code overwrites its earlier entry in the map, but the size check counts the
        // list, so duplicates still break the assertion of eight.
        Map<Integer, String> values = new HashMap<Integer, String>();
        List<T_Phr_SignRec> recs = ExDBController.INSTANCE.getWeightScaleSignData(ehrId, scaleDay().getTime());
        for (T_Phr_SignRec r : recs) {
            values.put(r.getSignCode(), r.getSignValue());
        }
        assertEquals(8, recs.size());
        return values;
    }

    /** The scale tile's screen once the family members are loaded. */
    FatscaleActivity home() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The grid may appear only after the looper runs, so it is polled.
        waitFor("home", () -> main.findViewById(R.id.home_layout) != null);
        GridView grid = main.findViewById(R.id.home_layout);
        ListAdapter adapter = grid.getAdapter();
        // Each position's view is built to find the tile whose tag is FatscaleActivity's class,
        // compared by identity. Clicking it starts the screen that follow() builds.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tile = adapter.getView(i, null, grid);
            if (tile.getTag() == FatscaleActivity.class) {
                grid.performItemClick(tile, i, adapter.getItemId(i));
            }
        }
        FatscaleActivity a = follow(main, FatscaleActivity.class);
        ViewPager pager = a.findViewById(R.id.fat_scale_user_content);
        // home() returns only once the pager holds three member pages.
        waitFor("members", () -> pager.getAdapter().getCount() == 3);
        return a;
    }

    static View page(Activity a, String name) {
        ViewPager pager = a.findViewById(R.id.fat_scale_user_content);
        // Only pages the pager currently holds as child views are searched. A name not found
        // throws an AssertionError naming it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.fat_scale_user_name).equals(name)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page of " + name);
    }

    /** Starts the screen that from asked for, checking it is clz. */
    static <T extends Activity> T follow(Activity from, Class<T> clz) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be followed once. If nothing was started, next is null and the call throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(clz.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(clz, next).setup().get();
    }

    static void idle() {
        // Runs all tasks due now without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long millis) {
        // Moves the looper clock forward by millis, running each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 15 s of wall time. Each round idles the looper and tests the condition,
        // then sleeps 15 ms so work on other threads can progress.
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
        // Searches the activity window's decor view, so any view in that window is found by id.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // A missing id or a non-TextView view makes this throw.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
