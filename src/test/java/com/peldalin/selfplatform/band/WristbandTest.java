/*
 * Runs the wristband screens end to end under Robolectric. Before each test, setUp logs into
 * HospitalServer, marks Bluetooth LE as supported, clears any bound band, and starts a
 * BandStandIn. Activities and services are then created the way the system would create them.
 * settle and await wait on background work by idling the main looper until a condition holds, or
 * fail after 15 seconds. Charts are checked by reading achartengine's private chart and dataset
 * fields through reflection. Uploads are checked against the server's sign records, keyed by day
 * of month.
 */
package com.peldalin.selfplatform.band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.AsyncTasks;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.DailySport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.LocalSport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.WristBand;
import com.peldalin.selfplatform.stubs.devices.BandStandIn;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.MainActivity;
import com.peldalin.selfplatform.ui.view.StepCountProgressBar;
import com.peldalin.selfplatform.ui.wristband.WristbandDeviceManager;
import com.peldalin.selfplatform.ui.wristband.WristbandHistoryData;
import com.peldalin.selfplatform.ui.wristband.WristbandLeService;
import com.peldalin.selfplatform.ui.wristband.WristbandMainActivity;
import com.peldalin.selfplatform.ui.wristband.WristbandMorningClockActivity;
import com.peldalin.selfplatform.ui.wristband.WristbandNightClockActivity;
import com.peldalin.selfplatform.ui.wristband.WristbandPersonSet;
import com.peldalin.selfplatform.ui.wristband.WristbandSelectWeekDayActivity;
import com.peldalin.selfplatform.ui.wristband.WristbandSleepSet;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The wristband jobs from the home tile, with the band stand-in playing the device's side.
 */
@RunWith(RobolectricTestRunner.class)
public class WristbandTest {

    /**
     * NAME and ADDRESS are what the BandStandIn advertises and what bindBand stores. EHR is the
     * record id the assertions look up, both locally and on the server.
     */
    private static final String NAME = "Bracelet-1234";
    private static final String ADDRESS = "C0:FF:EE:00:12:34";
    private static final String EHR = "EHR0001";

    private Application mApp;
    private HospitalServer mServer;
    private BandStandIn mBand;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = HospitalServer.start(mApp);
        HospitalServer.loginApp(mApp, "13800000001", "123456");
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The bound band is cleared before the BandStandIn starts, so every test begins unbound;
        // tests that need a band call bindBand.
        ExGlobalSettings.INSTANCE.unbindWristBandDevice();
        mBand = BandStandIn.start(mApp, NAME, ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        // settle runs first so that tasks the test started can finish against a running server
        // before it stops.
        settle();
        mServer.stop();
        // The service's timer outlives the test: leave it nothing to connect to or read.
        WristbandLeService service = WristbandLeService.getInstance(null);
        if (service != null) {
            service.close();
        }
        ExGlobalSettings.INSTANCE.unbindWristBandDevice();
    }

    /** Waits until the app's background tasks started so far have all finished and answered. */
    private static void settle() throws Exception {
        // A one-element array gives the callback a flag it can change, because a lambda may only
        // capture effectively final locals.
        final boolean[] done = {false};
        AsyncTasks.doSilenceAsyncTask(new AsyncCallback<Void>() {
            @Override
            public Void callAsync() {
                return null;
            }

            @Override
            public void onPostCall(Void result) {
                done[0] = true;
            }

            @Override
            public void onCallFailed(Exception exception) {
            }
        });
        // await keeps idling the main looper, so results posted there are delivered while waiting.
        await(() -> done[0]);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 15 seconds and fails with "timed out" after that. An
        // exception thrown by the condition ends the wait at once.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after success runs whatever the finishing step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Seconds and milliseconds are not cleared, so they keep the current time's values.
     */
    private static Calendar day(int offset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /** "title: x=y, ..." of the chart last added to a container, points summed per x. */
    private static String chart(ViewGroup container) throws Exception {
        Field fc = GraphicalView.class.getDeclaredField("mChart");
        fc.setAccessible(true);
        Field fd = XYChart.class.getDeclaredField("mDataset");
        fd.setAccessible(true);
        // The last child must be a GraphicalView whose chart is an XYChart. Only the first series
        // is read, and x values are cast to int, so points sharing an x are summed. Example: walks
        // at 8:00 and 8:05 with 300 and 450 steps appear as 8=750.0.
        Object chart = fc.get(container.getChildAt(container.getChildCount() - 1));
        TimeSeries series = ((XYMultipleSeriesDataset) fd.get(chart)).getSeriesAt(0);
        TreeMap<Integer, Double> sums = new TreeMap<>();
        for (int i = 0; i < series.getItemCount(); i++) {
            sums.merge((int) series.getX(i), series.getY(i), Double::sum);
        }
        return series.getTitle() + ": " + sums;
    }

    /** The last value the server holds per day of month for a sign code of the user. */
    private String lastUploaded(int signCode) {
        TreeMap<Integer, String> last = new TreeMap<>();
        for (JsonObject rec : mServer.signRecs(EHR, signCode)) {
            // Characters 8 and 9 of RecordDate are taken as the day, so dates must start
            // yyyy-MM-dd. A later record for the same day overwrites an earlier one, and the
            // TreeMap keeps days sorted.
            last.put(Integer.parseInt(rec.get("RecordDate").getAsString().substring(8, 10)),
                    rec.get("SignValue").getAsString());
        }
        return last.toString();
    }

    // ---- screens ----

    private Intent clickBandTile(MainActivity home) throws Exception {
        // The grid is filled only after the home screen loads, so its adapter is read after
        // waiting.
        await(() -> home.findViewById(R.id.home_layout) != null);
        final GridView grid = home.findViewById(R.id.home_layout);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            // The wristband tile is recognized by its tag being the WristbandMainActivity class.
            // Every matching tile is clicked.
            if (tile.getTag() == WristbandMainActivity.class) {
                grid.performItemClick(tile, i, 0);
            }
        }
        // Returns null if no click started an activity.
        return shadowOf(home).getNextStartedActivity();
    }

    private WristbandPersonSet openSettings(Intent intent) throws Exception {
        final WristbandPersonSet set = Robolectric.buildActivity(WristbandPersonSet.class, intent).setup().get();
        // The screen loads its member in the background. Waiting until the private mMember field
        // is set keeps the test from typing before that load has finished.
        final Field member = WristbandPersonSet.class.getDeclaredField("mMember");
        member.setAccessible(true);
        await(() -> member.get(set) != null);
        return set;
    }

    private void enterSettings(WristbandPersonSet set, String goal, String height, String weight) {
        int[] ids = {R.id.wb_config_step_target, R.id.wb_config_height, R.id.wb_config_weight};
        String[] values = {goal, height, weight};
        for (int i = 0; i < 3; i++) {
            EditText field = set.findViewById(ids[i]);
            field.setText(values[i]);
            // Errors left from an earlier attempt are cleared, so the error read after saving
            // belongs to this save alone.
            field.setError(null);
        }
        set.findViewById(R.id.wb_config_save).performClick();
    }

    /** The dashboard, and the band service it starts, created as the system would. */
    private WristbandMainActivity openDashboard() {
        WristbandMainActivity main = Robolectric.setupActivity(WristbandMainActivity.class);
        // Robolectric records started services but does not run them, so the service is built from
        // the recorded intent and given its start command by hand.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(WristbandLeService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(WristbandLeService.class, service).create().startCommand(0, 1);
        return main;
    }

    /** Waits for the service's scan, lets the band be seen, and waits for the sync to finish. */
    private void syncBoundBand() throws Exception {
        final BluetoothManager manager = (BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE);
        // The band advertises only once the service has registered a scan callback. mBand.time is
        // then used only as a marker: once the app has set the band's clock, the sync counts as
        // done.
        await(() -> !shadowOf(manager.getAdapter()).getLeScanCallbacks().isEmpty());
        mBand.advertise();
        await(() -> mBand.time != null);
    }

    private void bindBand() {
        // Binds directly in the settings, skipping the pairing screens.
        ExGlobalSettings.INSTANCE.setWristBandDevice(new WristBand(NAME, ADDRESS));
    }

    // ---- jobs ----


    @Test
    public void homeTileOpensSettingsFirstThenTheDashboard() throws Exception {
        // The user's own record has no birthday; the current member, 李四, has one.
        mServer.members(1).get(0).remove("BirthDay");
        // The current account becomes the second family member, whose birthday is kept.
        GlobalSettings.INSTANCE.setCurrentFamilyAccount(GlobalSettings.INSTANCE.getFamilyMembers().get(1));
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        Intent first = clickBandTile(home);
        assertEquals(WristbandPersonSet.class.getName(), first.getComponent().getClassName());
        // 2 is the request source the home tile is expected to pass when settings have to be
        // filled in first.
        assertEquals(2, first.getIntExtra("key_request_source", -1));

        WristbandPersonSet set = openSettings(first);
        enterSettings(set, "8000", "175", "68");
        // Saving closes the settings screen and opens the dashboard. An age of 20 can only come
        // from the current member, because the user's own birthday was removed.
        assertTrue(set.isFinishing());
        assertEquals(20, (int) ExDBController.INSTANCE.getWristBandUser(EHR).getAge());
        assertEquals(WristbandMainActivity.class.getName(),
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        // Once settings exist, a second click on the tile goes straight to the dashboard.
        assertEquals(WristbandMainActivity.class.getName(), clickBandTile(home).getComponent().getClassName());
    }

    @Test
    public void settingsStoreGoalHeightWeightWithSexAndAgeOfTheServerRecord() throws Exception {
        WristbandPersonSet set = openSettings(new Intent(mApp, WristbandPersonSet.class));
        assertEquals("张三", text(set.getWindow().getDecorView(), R.id.wb_config_user));
        enterSettings(set, "9000", "180", "75");
        assertEquals("个人设置保存成功", ShadowToast.getTextOfLatestToast());
        // Opened without a request source, saving shows a toast and starts no other screen.
        assertNull(shadowOf(set).getNextStartedActivity());

        T_WristBandUser user = ExDBController.INSTANCE.getWristBandUser(EHR);
        assertEquals(9000, (int) user.getGoal());
        assertEquals(180, (int) user.getHeight());
        assertEquals(75, (int) user.getWeight());
        // Sex and age come from the server's record for this user, not from the form. Age is the
        // current year minus 1980.
        assertEquals(1, (int) user.getSex());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1980, (int) user.getAge());

        // Reopening the screen shows the stored goal.
        WristbandPersonSet again = openSettings(new Intent(mApp, WristbandPersonSet.class));
        assertEquals("9000", text(again.getWindow().getDecorView(), R.id.wb_config_step_target));
    }

    @Test
    public void badSettingsAreRefusedWithTheirMessages() throws Exception {
        WristbandPersonSet set = openSettings(new Intent(mApp, WristbandPersonSet.class));
        // Each case leaves exactly one field bad. The boundaries show that goal 0, height 10,
        // height 300 and weight 300 are all refused.
        String[][] cases = {
                {"", "175", "68", "目标步数不能为空"},
                {"0", "175", "68", "步数范围限制（0,1000000000）"},
                {"8000", "", "68", "身高不能为空"},
                {"8000", "300", "68", "身高范围限制（10,300）"},
                {"8000", "10", "68", "身高范围限制（10,300）"},
                {"8000", "175", "", "体重不能为空"},
                {"8000", "175", "300", "体重范围限制（1,300）"},
        };
        int[] fields = {R.id.wb_config_step_target, R.id.wb_config_height, R.id.wb_config_weight};
        for (String[] c : cases) {
            enterSettings(set, c[0], c[1], c[2]);
            // The field to check is chosen by the message's first word: goal and step messages
            // point to the first field, height to the second, and anything else to weight.
            int bad = c[3].startsWith("目标") || c[3].startsWith("步数") ? 0 : c[3].startsWith("身高") ? 1 : 2;
            assertEquals(c[3], String.valueOf(((EditText) set.findViewById(fields[bad])).getError()));
        }
        // After every case the screen is still open, and nothing has been stored.
        assertFalse(set.isFinishing());
        assertNull(ExDBController.INSTANCE.getWristBandUser(EHR));
    }

    @Test
    public void deviceManagerFindsPairsWithTheRightCodeAndUnbinds() throws Exception {
        WristbandMainActivity main = openDashboard();
        // With no band bound, opening the dashboard sends the user to the device manager.
        Intent toManager = shadowOf(main).getNextStartedActivity();
        assertEquals(WristbandDeviceManager.class.getName(), toManager.getComponent().getClassName());
        WristbandDeviceManager mgr = Robolectric.buildActivity(WristbandDeviceManager.class, toManager).setup().get();
        View root = mgr.getWindow().getDecorView();

        mgr.findViewById(R.id.search_device_button).performClick();
        mBand.advertise();
        // The pairing panel appears only after a scan has seen the advertisement.
        await(() -> mgr.findViewById(R.id.wrist_band_layout_pairing).getVisibility() == View.VISIBLE);

        EditText code = mgr.findViewById(R.id.wrist_band_et_code);
        code.setText("4321");
        mgr.findViewById(R.id.wrist_band_btn_pairing).performClick();
        // A wrong four-digit code and a code that is too short get different messages. Neither one
        // pairs or binds.
        assertEquals("匹配码不正确", ShadowToast.getTextOfLatestToast());
        code.setText("12");
        mgr.findViewById(R.id.wrist_band_btn_pairing).performClick();
        assertEquals("请正确输入匹配码", ShadowToast.getTextOfLatestToast());
        assertFalse(mBand.paired);
        assertNull(ExGlobalSettings.INSTANCE.getWristBand());

        // Entering the band's own code pairs, connects and binds it.
        code.setText(mBand.pairCode());
        mgr.findViewById(R.id.wrist_band_btn_pairing).performClick();
        await(() -> "已连接".equals(text(root, R.id.connect_state)));
        assertTrue(mBand.paired);
        assertEquals(NAME, text(root, R.id.connect_device_name));
        assertEquals("断开连接", text(root, R.id.search_device_button));
        assertEquals(NAME, ExGlobalSettings.INSTANCE.getWristBand().getName());
        // 10000 is the goal the band receives when no settings have been saved in this test.
        assertEquals(10000, mBand.goal);

        // The same button now disconnects, which unbinds the band and resets both labels.
        mgr.findViewById(R.id.search_device_button).performClick();
        assertNull(ExGlobalSettings.INSTANCE.getWristBand());
        assertEquals("未连接", text(root, R.id.connect_state));
        assertEquals("搜索设备", text(root, R.id.search_device_button));
    }

    @Test
    public void serviceSyncsTheBoundBandAndTheDashboardShowsTheDay() throws Exception {
        // Stored sex 1 is expected to reach the band as 0; height, weight, age and goal arrive
        // unchanged.
        ExDBController.INSTANCE.saveWristBandUser(new T_WristBandUser(EHR, 1, 175, 68, 46, 8000));
        bindBand();
        // Today's three walks total 1950 steps, 1365 distance and 55 calories. The 8:00 and 8:05
        // walks share an hour, so the chart shows 8=750. Yesterday's two walks must stay out of
        // today's figures.
        mBand.walk(day(0, 8, 0), 300, 210f, 12f);
        mBand.walk(day(0, 8, 5), 450, 315f, 18f);
        mBand.walk(day(0, 9, 10), 1200, 840f, 25f);
        mBand.walk(day(-1, 18, 30), 800, 560f, 20f);
        mBand.walk(day(-1, 18, 35), 500, 350f, 15f);

        final WristbandMainActivity main = openDashboard();
        final View root = main.getWindow().getDecorView();
        syncBoundBand();
        settle();
        StepCountProgressBar progress = main.findViewById(R.id.wrist_band_progressbar);
        assertEquals(1950, progress.getProgress());
        // Minutes come to 15 today for three walk records and 10 yesterday for two, so each record
        // counts as five minutes.
        assertEquals("15", text(root, R.id.wrist_band_dialy_minute));
        assertEquals(8000, progress.getMax());
        assertEquals("55.0", text(root, R.id.wrist_band_dialy_calories));
        assertEquals("1365.0", text(root, R.id.wrist_band_dialy_distantce));
        assertEquals("步数: {8=750.0, 9=1200.0}", chart((ViewGroup) main.findViewById(R.id.chart_daily)));

        assertEquals(175, mBand.height);
        assertEquals(68, mBand.weight);
        assertEquals(0, mBand.sex);
        assertEquals(46, mBand.age);
        assertEquals(8000, mBand.goal);
        // The band's clock must have been set within two minutes of now.
        assertTrue(Math.abs(mBand.time.getTimeInMillis() - System.currentTimeMillis()) < 120000);

        assertEquals(1950, ExDBController.INSTANCE.getDailySportRec(EHR).getSteps());
        TreeMap<Integer, String> minutes = new TreeMap<>();
        minutes.put(day(-1, 0, 0).get(Calendar.DAY_OF_MONTH), "10");
        minutes.put(day(0, 0, 0).get(Calendar.DAY_OF_MONTH), "15");
        // Sign code 19 holds the minutes for each day and code 9 the steps; only today's steps are
        // expected on the server.
        assertEquals(minutes.toString(), lastUploaded(19));
        assertEquals("{" + day(0, 0, 0).get(Calendar.DAY_OF_MONTH) + "=1950}", lastUploaded(9));
    }

    @Test
    public void aDestroyedServiceScansNoMore() throws Exception {
        bindBand();
        // The service is created and destroyed at once with a band bound. After 1.5 s no LE scan
        // callback may remain.
        Robolectric.buildService(WristbandLeService.class).create().destroy();
        Thread.sleep(1500);
        BluetoothManager manager = (BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(manager.getAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bandRecordsReadTheSameUnderACommaLocale() {
        Locale before = Locale.getDefault();
        // German formatting uses a decimal comma; parsing the records and the parcel and JSON
        // round trip must not depend on it.
        Locale.setDefault(Locale.GERMANY);
        try {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BandStandIn.DAILY, 0, 0);
            c.setValue(new byte[]{0, 0, 0, 0, 100, 0, 0, 0, 123, 0, 0, 0, 45, 0, 0, 0});
            DailySport daily = DailySport.parse(c);
            assertEquals(12.3f, daily.getDistance(), 0f);
            Parcel p = Parcel.obtain();
            daily.writeToParcel(p, 0);
            p.setDataPosition(0);
            // Writing to a parcel and reading it back must give the same JSON.
            assertEquals(daily.toJson(), DailySport.CREATOR.createFromParcel(p).toJson());
            c.setValue(new byte[]{0, 45, 8, 0, 0, 24, 0, 100, 0, 70, 0, 12});
            assertEquals(7.0f, LocalSport.parse(c).getMinuteDistance(), 0f);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void sleepSettingsOpenWithoutABoundBand() {
        // Toggling the alarm switch with no band bound must neither fail nor bind a band.
        WristbandSleepSet sleep = Robolectric.setupActivity(WristbandSleepSet.class);
        sleep.findViewById(R.id.morning_and_night_open).performClick();
        assertNull(ExGlobalSettings.INSTANCE.getWristBand());
    }

    @Test
    public void alarmWithWeekdaysReachesTheConnectedBand() throws Exception {
        bindBand();
        openDashboard();
        syncBoundBand();
        settle();

        // A band is synced first, so the alarm has a connected device to reach.
        WristbandSleepSet sleep = Robolectric.setupActivity(WristbandSleepSet.class);
        View root = sleep.getWindow().getDecorView();
        sleep.findViewById(R.id.button_select_repate_weekday).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(sleep).getNextStartedActivityForResult();
        WristbandSelectWeekDayActivity week = Robolectric.buildActivity(WristbandSelectWeekDayActivity.class,
                pick.intent).setup().get();
        for (int id : new int[]{R.id.mon, R.id.wes, R.id.fir}) {
            ((CheckBox) week.findViewById(id)).setChecked(true);
        }
        week.findViewById(R.id.button_save_weekday).performClick();
        // Robolectric does not pass results between activities, so the weekday screen's result is
        // handed to the sleep screen by hand.
        shadowOf(sleep).receiveResult(pick.intent, shadowOf(week).getResultCode(), shadowOf(week).getResultIntent());
        assertEquals("周一 周三 周五 ", text(root, R.id.button_select_repate_weekday));

        sleep.findViewById(R.id.morning_and_night_layout).performClick();
        WristbandNightClockActivity night = Robolectric.buildActivity(WristbandNightClockActivity.class,
                shadowOf(sleep).getNextStartedActivity()).setup().get();
        TimePicker nightPicker = night.findViewById(R.id.clock_night_setting);
        nightPicker.setCurrentHour(22);
        nightPicker.setCurrentMinute(30);
        // The night screen leads on to the morning screen, and saving there completes the pair of
        // times.
        night.findViewById(R.id.button_to_morning_clock).performClick();
        WristbandMorningClockActivity morning = Robolectric.buildActivity(WristbandMorningClockActivity.class,
                shadowOf(night).getNextStartedActivity()).setup().get();
        TimePicker morningPicker = morning.findViewById(R.id.clock_morning_setting);
        morningPicker.setCurrentHour(6);
        morningPicker.setCurrentMinute(45);
        morning.findViewById(R.id.button_save).performClick();
        // Idling lets the save reach the sleep screen and the band before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("22:30", text(root, R.id.sleep_time));
        assertEquals("6:45", text(root, R.id.wakeup_time));
        assertTrue(((ToggleButton) sleep.findViewById(R.id.morning_and_night_open)).isChecked());
        assertArrayEquals(new byte[]{0x54, 45, 6, 1, 0x54, 30, 22, 2}, mBand.alarm);
    }

    @Test
    public void historyShowsEachTabsMonthFromLocalDataOrTheServer() throws Exception {
        Calendar thisMonth = Calendar.getInstance();
        // Local records start on day 2, so both day 2 and day 3 always fall in this month.
        thisMonth.set(Calendar.DAY_OF_MONTH, 2);
        List<T_Phr_SignRec> local = new ArrayList<>();
        // Each row is a sign code followed by its values for day 2 and day 3. Codes 10, 11, 19 and
        // 9 feed the calories, distance, time and steps tabs, in that order.
        String[][] values = {{"10", "55.0", "30.5"}, {"11", "1365.0", "900.0"}, {"19", "15", "10"}, {"9", "1950", "1300"}};
        for (String[] v : values) {
            for (int d = 0; d < 2; d++) {
                Calendar at = (Calendar) thisMonth.clone();
                at.add(Calendar.DAY_OF_MONTH, d);
                // Each record is built through the service's own helper, so it has the same form
                // as synced data.
                local.add(WristbandLeService.generateAStepSign(at.getTime(), Integer.parseInt(v[0]), v[1 + d], "test",
                        UUID.randomUUID().toString()));
            }
        }
        ExDBController.INSTANCE.savingSignDatas(local, true);
        Calendar lastMonth = (Calendar) thisMonth.clone();
        lastMonth.add(Calendar.MONTH, -1);
        // Last month's single steps record, on day 10, exists only on the server, so it can appear
        // only if the screen fetches it.
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        List<T_Phr_SignRec> remote = new ArrayList<>();
        remote.add(WristbandLeService.generateAStepSign(lastMonth.getTime(), 9, "4321", "test", "g1"));
        ExApiCodeTemplate.uploadSignRec(remote);

        final WristbandHistoryData history = Robolectric.setupActivity(WristbandHistoryData.class);
        ViewPager pager = history.findViewById(R.id.pager);
        String[] expected = {"卡路里: {2=55.0, 3=30.5}", "距离: {2=1365.0, 3=900.0}", "时间: {2=15.0, 3=10.0}",
                "步数: {2=1950.0, 3=1300.0}"};
        View[] pages = new View[4];
        // A pager fragment is found by the tag FragmentPagerAdapter gives it,
        // android:switcher:<pager id>:<position>. Each tab is polled until its chart matches.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            final int tab = i;
            final String want = expected[i];
            await(() -> {
                View page = history.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
                ViewGroup box = page == null ? null : (ViewGroup) page.findViewById(R.id.history_month_chart);
                // Charts hold doubles, so a stored value of 15 is shown as 15.0.
                return box != null && box.getChildCount() > 0 && want.equals(chart(box));
            });
            pages[i] = history.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
        }

        // Going back one month on the steps tab changes the title to that month, with the month
        // zero-padded, and loads the server's record.
        pages[3].findViewById(R.id.month_date_prev).performClick();
        assertEquals(String.format("%d年%02d月", lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH) + 1),
                text(pages[3], R.id.date_title));
        final ViewGroup steps = pages[3].findViewById(R.id.history_month_chart);
        await(() -> "步数: {10=4321.0}".equals(chart(steps)));
        // The fetched record is also saved locally, as the only steps record for last month.
        assertEquals(1, ExDBController.INSTANCE.getMeasuredSignDataList(EHR, 9, lastMonth,
                DBController.DataRange.month).size());
    }
}
