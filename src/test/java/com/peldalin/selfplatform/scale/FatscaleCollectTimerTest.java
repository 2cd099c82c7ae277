/*
 * Tests fat scale flows on top of ScaleTests. A single collect goes from the scale menu through
 * FatScaleConfigActivity and FatScaleCollectActivity, and its records are checked through justNow
 * and against the server. setReminder drives one reminder choice through save, the started
 * AlarmService and the AlarmManager shadow, with touch pressing the circular seek bars. The
 * failure paths are a missing profile, a scale that never answers, and a screen removed
 * mid-search, observed through the Bluetooth adapter's LE scan callbacks. setReminder asserts
 * exactly one scheduled alarm after each choice, so a new choice must replace the previous alarm.
 */
package com.peldalin.selfplatform.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleTimerActivity;
import com.peldalin.selfplatform.stubs.devices.scale.ScaleStandIn;
import com.peldalin.selfplatform.ui.activity.FatScaleCollectActivity;
import com.peldalin.selfplatform.ui.activity.FatScaleConfigActivity;
import com.peldalin.selfplatform.ui.adapter.FatscaleUserAdapter;
import com.peldalin.selfplatform.ui.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

/** Single collect from the menu, the weigh-in reminder, and the error paths of measuring. */
@RunWith(RobolectricTestRunner.class)
public class FatscaleCollectTimerTest extends ScaleTests {

    /** The member's value of a sign code recorded in the last minute. */
    private static String justNow(String ehrId, int code) {
        // The window runs from 60 s before to 60 s after now. The loop keeps the value of the last
        // record returned, and the result is null when nothing matches.
        String value = null;
        for (T_Phr_SignRec r : ExDBController.INSTANCE.getMeasuredSignDataList(ehrId, code,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 60000))) {
            value = r.getSignValue();
        }
        return value;
    }

    @Test
    public void singleCollectSavesHeightWeightAndFatForTwoMembers() {
        ScaleStandIn scale = new ScaleStandIn();
        // Each run holds the EHR id, the name the config screen must show, the height to enter,
        // the weight to step on, the stored weight text and the body fat. For example, the first
        // run must store 175 under code 7, 72.5 under code 6 and 21.0 under code 5.
        Object[][] runs = { { ZHANG, "张三", "175", 72.5, "72.5", "21.0" }, { LI, "李四", "162", 55.0, "55.0", "26.5" } };
        for (Object[] run : runs) {
            FatscaleActivity a = home();
            // Identity comparison works because the array holds the same LI reference. The second
            // member is made current through the pager's adapter before the collect menu is
            // opened.
            if (run[0] == LI) {
                ViewPager pager = a.findViewById(R.id.fat_scale_user_content);
                GlobalSettings.INSTANCE.setCurrentFamilyAccount(((FatscaleUserAdapter) pager.getAdapter()).getFamilyInfo(1));
            }
            shadowOf(a).clickMenuItem(R.id.menu_fat_scale_collect);
            FatScaleConfigActivity config = follow(a, FatScaleConfigActivity.class);
            // The config screen shows the current member's name, which proves the switch above
            // took effect.
            assertEquals(run[1], text(config, R.id.wb_config_user));
            ((EditText) config.findViewById(R.id.wb_config_height)).setText((String) run[2]);
            config.findViewById(R.id.fat_scale_config_save).performClick();
            FatScaleCollectActivity c = follow(config, FatScaleCollectActivity.class);

            // The scale is given the run's weight and fat, and advertise must report that it
            // started.
            scale.stepOn((Double) run[3], Double.parseDouble((String) run[5]));
            assertTrue(scale.advertise());
            // The start panel appears only once the collect screen has connected.
            waitFor("connected", () -> c.findViewById(R.id.fat_scale_collect_ll_start).getVisibility() == View.VISIBLE);
            c.findViewById(R.id.fat_scale_collect_btn_start).performClick();
            waitFor("result", () -> c.findViewById(R.id.fat_scale_collect_result_listview).getVisibility() == View.VISIBLE);
            assertEquals("开始测量!", ShadowToast.getTextOfLatestToast());
            c.findViewById(R.id.fat_scale_collect_btn_save_data).performClick();
            // Saving finishes the collect screen, and the save message then shows as a toast.
            waitFor("saved", c::isFinishing);
            assertEquals(app.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());

            assertEquals(run[2], justNow((String) run[0], 7));
            assertEquals(run[4], justNow((String) run[0], 6));
            assertEquals(run[5], justNow((String) run[0], 5));
            // The fat value must also have reached the server, not only the local store.
            assertTrue(server.signRecs((String) run[0], 5).toString().contains((String) run[5]));
        }
    }

    /** Touches a circle seek bar at the position of value index (0-based) of count values. */
    private static void touch(View bar, int index, int count) {
        // Measures the angle clockwise from twelve o'clock to the middle of the value's slot. For
        // index 7 of 24 that is 7.5 × 15 = 112.5°. The radius is at least 10, so a bar with zero
        // width still receives a point away from its centre: cx = 0 gives x ≈ 9.2 and y ≈ 3.8.
        double angle = Math.toRadians((index + 0.5) * 360.0 / count);
        float cx = bar.getWidth() / 2f, cy = bar.getHeight() / 2f, r = Math.max(cx, 10f);
        float x = cx + (float) (Math.sin(angle) * r), y = cy - (float) (Math.cos(angle) * r);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point and time make a tap at that value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Sets the reminder from the scale's menu, saves on back, runs the service; the alarm's time. */
    private Calendar setReminder(int radio, Consumer<FatscaleTimerActivity> choose) {
        FatscaleActivity a = home();
        shadowOf(a).clickMenuItem(R.id.menu_fat_scale_timer);
        FatscaleTimerActivity t = follow(a, FatscaleTimerActivity.class);
        // Picking the radio shows the matching seek bar. later(50) lets that change take effect
        // before choose touches it.
        t.findViewById(radio).performClick();
        later(50);
        choose.accept(t);
        // Back asks whether to save, and the right button confirms, which finishes the timer
        // screen.
        t.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
        assertTrue(t.isFinishing());
        Intent started;
        // Skips any other started services until the AlarmService intent is found.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AlarmService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(AlarmService.ACTION_ALARM_FAT_SCALE, started.getAction());
        // The service is run by hand with the captured intent, so scheduling happens within this
        // call.
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Turning the reminder off must leave no alarm scheduled, and there is no time to return.
        if (radio == R.id.fat_scale_timer_off) {
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            return null;
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        // The alarm is a wake-up RTC alarm set in the future.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        return at;
    }

    @Test
    public void reminderDailyWeeklyMonthlyNotifiesAndTurnsOff() throws Exception {
        Calendar daily = setReminder(R.id.fat_scale_timer_everyday, t -> {
            // Index 7 of 24 selects hour 07 and index 30 of 60 selects minute 30; the alarm
            // repeats once a day.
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
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(app.getString(R.string.fat_scale_reminder_title),
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // weekly on Wednesday (third value: Monday, Tuesday, Wednesday, ...)
        Calendar weekly = setReminder(R.id.fat_scale_timer_everyweek,
                t -> touch(t.findViewById(R.id.fat_scale_timer_set_week), 2, 7));
        assertEquals(Calendar.WEDNESDAY, weekly.get(Calendar.DAY_OF_WEEK));
        // The weekly alarm repeats every seven days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
        // Reopening the timer screen must restore the weekly bar and show the weekday of the
        // scheduled time in "E" format.
        FatscaleActivity home = home();
        shadowOf(home).clickMenuItem(R.id.menu_fat_scale_timer);
        FatscaleTimerActivity reopened = follow(home, FatscaleTimerActivity.class);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.fat_scale_timer_set_week).getVisibility());
        assertEquals(CommonUtils.phareDateFormat("E", weekly.getTime()), text(reopened, R.id.fat_scale_timer_date));

        // monthly on a day already past this month: that day of next month
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        Calendar monthly = setReminder(R.id.fat_scale_timer_everymonth,
                t -> touch(t.findViewById(R.id.fat_scale_timer_set_month), day - 1, 31));
        assertEquals(day, monthly.get(Calendar.DAY_OF_MONTH));

        // turned off: the alarm is cancelled and nothing stays stored
        setReminder(R.id.fat_scale_timer_off, t -> { });
        // Turning the reminder off also clears the stored reminder JSON.
        assertNull(ExGlobalSettings.INSTANCE.getAlarmTimeJson());
    }

    @Test
    public void weeklyReminderFromLastYearShowsItsTimeAndKeepsItsWeekday() {
        // The stored time is a year back, on day 1, with its hour shifted by 12. For example, at
        // 09:xx it becomes 21, which differs from the current hour and so shows whether the stored
        // time is read.
        Calendar stored = Calendar.getInstance();
        stored.add(Calendar.YEAR, -1);
        stored.set(Calendar.DAY_OF_MONTH, 1);
        stored.set(Calendar.HOUR_OF_DAY, (stored.get(Calendar.HOUR_OF_DAY) + 12) % 24);
        // Type 1 is the weekly kind, as the test name states.
        ExGlobalSettings.INSTANCE.setAlarmTimeJson("{\"type\":1,\"date\":\""
                + CommonUtils.phareDateFormat("yyyy-MM-dd HH:mm:ss", stored.getTime()) + "\"}");
        FatscaleTimerActivity t = Robolectric.buildActivity(FatscaleTimerActivity.class).setup().get();
        assertEquals(String.format("%02d", stored.get(Calendar.HOUR_OF_DAY)), text(t, R.id.fat_scale_timer_hour));

        // restarted by the system without an intent, then asked to schedule
        AlarmService s = Robolectric.buildService(AlarmService.class).create().get();
        // A restart with a null intent must not fail. Only the second call carries the action that
        // schedules.
        s.onStartCommand(null, 0, 1);
        s.onStartCommand(new Intent(AlarmService.ACTION_ALARM_FAT_SCALE), 0, 2);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().triggerAtTime);
        // The rescheduled alarm keeps the stored weekday but must fall after now, not a year back.
        assertEquals(stored.get(Calendar.DAY_OF_WEEK), at.get(Calendar.DAY_OF_WEEK));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void noProfileAndScaleNotFound() {
        // no profile: asked to set one, a shake does not search
        FatscaleActivity a = home();
        // Without a profile, a dialog asks for height info, and a shake must start no LE scan.
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.msg_improve_height_info), text(dlg, R.id.dialog_message));
        later(2500);
        shake();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The dialog's left button closes the scale screen.
        dlg.findViewById(R.id.dialog_left_btn).performClick();
        assertTrue(a.isFinishing());

        // no scale: the search gives up after 10 s
        saveProfile(ZHANG, 1, 46, 175);
        FatscaleActivity b = home();
        later(2500);
        shake();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // After 10 s with no scale found, the scan is stopped and the shake hint shows again.
        later(10000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(app.getString(R.string.msg_fat_scale_shake_hint), text(b, R.id.fat_scale_user_hint));

        // The collect screen starts scanning as soon as it opens. After 10 s without a scale it
        // shows reconnect and hides start.
        FatScaleCollectActivity c = Robolectric.buildActivity(FatScaleCollectActivity.class).setup().get();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        later(10000);
        assertEquals(View.VISIBLE, c.findViewById(R.id.fat_scale_collect_ll_reconnect).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.fat_scale_collect_ll_start).getVisibility());

        // the members' screen goes while searching: its search stops with it
        shake();
        // Counts callbacks with both searches running. Removing the members fragment with
        // commitNow must drop exactly its own scan.
        int scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
        b.getSupportFragmentManager().beginTransaction()
                .remove(b.getSupportFragmentManager().findFragmentById(R.id.fat_scale_user_container)).commitNow();
        assertEquals(scans - 1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }
}
