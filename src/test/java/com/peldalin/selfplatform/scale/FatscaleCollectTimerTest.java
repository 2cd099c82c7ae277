package com.peldalin.selfplatform.scale;

import static com.peldalin.selfplatform.scale.ScaleTests.LI;
import static com.peldalin.selfplatform.scale.ScaleTests.ZHANG;
import static com.peldalin.selfplatform.scale.ScaleTests.follow;
import static com.peldalin.selfplatform.scale.ScaleTests.later;
import static com.peldalin.selfplatform.scale.ScaleTests.openTile;
import static com.peldalin.selfplatform.scale.ScaleTests.saveProfile;
import static com.peldalin.selfplatform.scale.ScaleTests.shake;
import static com.peldalin.selfplatform.scale.ScaleTests.text;
import static com.peldalin.selfplatform.scale.ScaleTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleTimerActivity;
import com.peldalin.selfplatform.stubs.devices.scale.ScaleStandIn;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.activity.FatScaleCollectActivity;
import com.peldalin.selfplatform.ui.activity.FatScaleConfigActivity;
import com.peldalin.selfplatform.ui.adapter.FatscaleUserAdapter;
import com.peldalin.selfplatform.ui.service.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FatscaleCollectTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
        ScaleTests.phone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FatscaleActivity home() {
        FatscaleActivity a = openTile(FatscaleActivity.class).get();
        ViewPager pager = a.findViewById(R.id.fat_scale_user_content);
        waitFor("members", () -> pager.getAdapter().getCount() == 3);
        return a;
    }

    /** Codes and values of a member's records made in the last minute. */
    private static Map<Integer, String> justNow(String ehrId) {
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, -1);
        Map<Integer, String> values = new HashMap<Integer, String>();
        for (int code : new int[] { 5, 6, 7 }) {
            for (T_Phr_SignRec r : ExDBController.INSTANCE.getMeasuredSignDataList(ehrId, code, from.getTime(),
                    new java.util.Date(System.currentTimeMillis() + 60000))) {
                values.put(code, r.getSignValue());
            }
        }
        return values;
    }

    @Test
    public void singleCollectSavesHeightWeightAndFatForTwoMembers() {
        ScaleStandIn scale = new ScaleStandIn();
        Object[][] runs = { { ZHANG, "张三", "175", 72.5, 21.0 }, { LI, "李四", "162", 55.0, 26.5 } };
        for (Object[] run : runs) {
            FatscaleActivity a = home();
            if (run[0] == LI) {
                ViewPager pager = a.findViewById(R.id.fat_scale_user_content);
                GlobalSettings.INSTANCE.setCurrentFamilyAccount(((FatscaleUserAdapter) pager.getAdapter()).getFamilyInfo(1));
            }
            shadowOf(a).clickMenuItem(R.id.menu_fat_scale_collect);
            FatScaleConfigActivity config = follow(a, FatScaleConfigActivity.class).get();
            assertEquals(run[1], text(config, R.id.wb_config_user));
            ((EditText) config.findViewById(R.id.wb_config_height)).setText((String) run[2]);
            config.findViewById(R.id.fat_scale_config_save).performClick();
            FatScaleCollectActivity c = follow(config, FatScaleCollectActivity.class).get();

            scale.stepOn((Double) run[3], (Double) run[4]);
            assertTrue(scale.advertise());
            waitFor("connected", () -> c.findViewById(R.id.fat_scale_collect_ll_start).getVisibility() == View.VISIBLE);
            c.findViewById(R.id.fat_scale_collect_btn_start).performClick();
            waitFor("result", () -> c.findViewById(R.id.fat_scale_collect_result_listview).getVisibility() == View.VISIBLE);
            assertEquals("开始测量!", ShadowToast.getTextOfLatestToast());
            c.findViewById(R.id.fat_scale_collect_btn_save_data).performClick();
            waitFor("saved", c::isFinishing);
            assertEquals(app.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());

            Map<Integer, String> saved = justNow((String) run[0]);
            assertEquals(run[2], saved.get(7));
            assertEquals(String.format("%.1f", (Double) run[3]), saved.get(6));
            assertEquals(String.format("%.1f", (Double) run[4]), saved.get(5));
            assertTrue(server.signRecs((String) run[0], 5).toString().contains(saved.get(5)));
        }
    }

    /** Touches a circle seek bar at the position of value index (0-based) of count values. */
    private static void touch(View bar, int index, int count) {
        double angle = Math.toRadians((index + 0.5) * 360.0 / count);
        float cx = bar.getWidth() / 2f, cy = bar.getHeight() / 2f, r = Math.max(cx, 10f);
        float x = cx + (float) (Math.sin(angle) * r), y = cy - (float) (Math.cos(angle) * r);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the reminder screen from the scale's menu, sets it with the given steps, saves on back. */
    private Calendar setReminder(int radio, Consumer<FatscaleTimerActivity> choose) {
        FatscaleActivity a = home();
        shadowOf(a).clickMenuItem(R.id.menu_fat_scale_timer);
        FatscaleTimerActivity t = follow(a, FatscaleTimerActivity.class).get();
        t.findViewById(radio).performClick();
        later(50);
        choose.accept(t);
        t.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
        assertTrue(t.isFinishing());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AlarmService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(AlarmService.ACTION_ALARM_FAT_SCALE, started.getAction());
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (radio == R.id.fat_scale_timer_off) {
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            return null;
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return at;
    }

    @Test
    public void reminderDailyWeeklyMonthlyNotifiesAndTurnsOff() throws Exception {
        // daily at 07:30
        Calendar daily = setReminder(R.id.fat_scale_timer_everyday, t -> {
            touch(t.findViewById(R.id.fat_scale_timer_set_hour), 7, 24);
            touch(t.findViewById(R.id.fat_scale_timer_set_miniute), 30, 60);
            assertEquals("07", text(t, R.id.fat_scale_timer_hour));
        });
        assertEquals(7, daily.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, daily.get(Calendar.MINUTE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // when it fires, a notification shows
        alarms.peekNextScheduledAlarm().operation.send();
        waitFor("notification", () -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.fat_scale_reminder_title), n.extras.getString(Notification.EXTRA_TITLE));

        // weekly on Wednesday (third value: Monday, Tuesday, Wednesday, ...)
        Calendar weekly = setReminder(R.id.fat_scale_timer_everyweek, t -> touch(
                t.findViewById(R.id.fat_scale_timer_set_week), 2, 7));
        assertEquals(Calendar.WEDNESDAY, weekly.get(Calendar.DAY_OF_WEEK));
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // monthly on a day already past this month: the chosen day of next month
        final int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        Calendar monthly = setReminder(R.id.fat_scale_timer_everymonth, t -> touch(
                t.findViewById(R.id.fat_scale_timer_set_month), day - 1, 31));
        assertEquals(day, monthly.get(Calendar.DAY_OF_MONTH));

        // turned off: the alarm is cancelled and nothing stays stored
        setReminder(R.id.fat_scale_timer_off, t -> { });
        assertNull(ExGlobalSettings.INSTANCE.getAlarmTimeJson());
    }

    @Test
    public void noProfileAndScaleNotFound() {
        // no profile: asked to set one, a shake does not search
        FatscaleActivity a = home();
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.msg_improve_height_info), text(dlg, R.id.dialog_message));
        later(2500);
        shake();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        dlg.findViewById(R.id.dialog_left_btn).performClick();
        assertTrue(a.isFinishing());

        // no scale: the search gives up after 10 s
        saveProfile(ZHANG, 1, 46, 175);
        FatscaleActivity b = home();
        later(2500);
        shake();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        later(10000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(app.getString(R.string.msg_fat_scale_shake_hint), text(b, R.id.fat_scale_user_hint));

        FatScaleCollectActivity c = Robolectric.buildActivity(FatScaleCollectActivity.class).setup().get();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        later(10000);
        assertEquals(View.VISIBLE, c.findViewById(R.id.fat_scale_collect_ll_reconnect).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.fat_scale_collect_ll_start).getVisibility());
    }
}
