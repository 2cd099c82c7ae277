/*
 * Schedules the fat-scale reminder through AlarmManager. Started with the fat-scale action, the
 * service reads the reminder time stored as JSON in ExGlobalSettings and parses it into a
 * Calendar. toFutureCalendar moves that time forward past now, and alarm picks a repeat interval
 * from the type and registers a wake-up broadcast to AlarmReceiver. With no stored JSON the alarm
 * is cancelled instead. This works because each call builds an identical intent (same component,
 * action and request code 0), which matches the pending intent scheduled earlier. The test action
 * schedules a single broadcast thirty seconds ahead.
 */
package com.peldalin.selfplatform.ui.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleTimerActivity;
import com.peldalin.selfplatform.ui.reciever.AlarmReceiver;

import java.text.ParseException;
import java.util.Calendar;

public class AlarmService extends Service {

    private static final String TAG = AlarmService.class.getSimpleName();

    public static final String ACTION_ALARM_REPEAT = "action_alarm_repeat";
    public static final String ACTION_ALARM_ONE_SHOT = "action_alarm_one_short";
    public static final String ACTION_ALARM_FAT_SCALE = "action_alarm_fat_scale";
    public static final String ACTION_ALARM_TEST = "action_alarm_test";

    /**
     * Type codes read from the stored AlarmTime. They choose both the interval in alarm and the
     * catch-up rule in toFutureCalendar, and a value outside these cases matches neither switch.
     */
    public static final int ALARM_REPEAT_EVERYDAY = 0;
    public static final int ALARM_REPEAT_EVERYWEEK = 1;
    public static final int ALARM_REPEAT_EVERYMONTH = 2;
    /**
     * Used by testOneShot, but a stored type of 3 also takes the single-alarm path.
     */
    private static final int ALARM_ONE_SHOT = 3;


    public AlarmService() {
    }

    /**
     * Registers sender to fire at xCal's wall-clock time and wake the device. Repeating types fall
     * through to setRepeating with a millisecond interval, while the one-shot type returns after a
     * single set.
     */
    public void alarm(PendingIntent sender, int type, Calendar xCal) {

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

        //设置第一个触发时间
        long xTime = xCal.getTimeInMillis();
        long cycleTime = 0;
        switch (type) {
            case ALARM_REPEAT_EVERYDAY:
                Logger.d(TAG, "ALARM_REPEAT_EVERYDAY");
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, and the long literal keeps the
                // product in long arithmetic.
                cycleTime = 1000L * 60 * 60 * 24;
                break;
            case ALARM_REPEAT_EVERYWEEK:
                Logger.d(TAG, "ALARM_REPEAT_EVERYWEEK");
                // A week is 604,800,000 ms, which still fits in an int.
                cycleTime = 1000 * 60 * 60 * 24 * 7;
                break;
            case ALARM_REPEAT_EVERYMONTH:
                Logger.d(TAG, "ALARM_REPEAT_EVERYMONTH");
                // The interval is computed once from the month xCal falls in and then repeats
                // unchanged. For example, a 30-day month gives 30 × 86,400,000 = 2,592,000,000 ms.
                cycleTime = 1000L * 60 * 60 * 24 * xCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            case ALARM_ONE_SHOT:
                Logger.d(TAG, "alarm ==> one shot");

                alarmManager.set(AlarmManager.RTC_WAKEUP, xCal.getTimeInMillis(), sender);
                return;
        }

        //从xTime开始，每隔cycleTime重复触发
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                xTime, cycleTime, sender);

    }

    /**
     * Reached through ACTION_ALARM_TEST. It schedules one broadcast to AlarmReceiver thirty
     * seconds from now, and that broadcast shows the same reminder.
     */
    public void testOneShot() {
        Logger.d(TAG, "testOneShot");
        //每次发送广播都将唤醒设备
        Intent intent = new Intent(getBaseContext(), AlarmReceiver.class);
        //action name
        intent.setAction(ACTION_ALARM_ONE_SHOT);
        //新建意图，广播接收者接收到广播信息，进行处理。
        PendingIntent sender = PendingIntent.getBroadcast(getBaseContext(),
                0, intent, 0);
        //获取时间
        Calendar calendar = Calendar.getInstance();
        //30秒后触发
        calendar.add(Calendar.SECOND, 30);
        //开始定时
        alarm(sender, ALARM_ONE_SHOT, calendar);
    }

    /**
     * 体脂秤
     * 重复闹钟
     */
    public void alarmFatscale() {
        Logger.d(TAG, "alarmFatscale");
        try {
            // The stored JSON holds the reminder date as a "yyyy-MM-dd HH:mm:ss" string together
            // with a type code.
            String alarmTimeJson = ExGlobalSettings.INSTANCE.getAlarmTimeJson();

            //每次发送广播都将唤醒设备
            Intent intent = new Intent(getBaseContext(), AlarmReceiver.class);
            //action name
            intent.setAction(ACTION_ALARM_REPEAT);
            //新建意图，广播接收者接收到广播信息，进行处理。
            PendingIntent sender = PendingIntent.getBroadcast(getBaseContext(),
                    0, intent, PendingIntent.FLAG_IMMUTABLE);
            // Without a stored time the reminder is off: the scheduled alarm is cancelled.
            if (alarmTimeJson == null) {
                Logger.d(TAG, "No alarm json");
                ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).cancel(sender);
                return;
            }
            //获取时间

            Gson gson = new Gson();
            FatscaleTimerActivity.AlarmTime alarmTime = gson.fromJson(alarmTimeJson, FatscaleTimerActivity.AlarmTime.class);
            Calendar calendar = Calendar.getInstance();
            // If this date string fails to parse, the ParseException is caught below and only
            // printed, so no alarm is set or cancelled.
            calendar.setTime(CommonUtils.stringPhaseDate(alarmTime.getDate(), "yyyy-MM-dd HH:mm:ss"));
            Logger.d(TAG, alarmTime.getDate());

            // toFutureCalendar changes and returns the same Calendar, so the time passed on is the
            // adjusted one.
            alarm(sender, alarmTime.getType(),
                    toFutureCalendar(calendar, alarmTime.getType()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a past time to its next occurrence after now and returns the same, changed Calendar.
     * Times already in the future, and one-shot or unknown types, come back untouched.
     */
    private Calendar toFutureCalendar(Calendar xTime, int type) {
        Calendar timeNow = Calendar.getInstance();

        if (xTime.before(timeNow)) {
            switch (type) {
                case ALARM_REPEAT_EVERYDAY:

                    //年月不变，日加一天
                    xTime.set(Calendar.YEAR, timeNow.get(Calendar.YEAR));
                    xTime.set(Calendar.MONTH, timeNow.get(Calendar.MONTH));
                    xTime.set(Calendar.DAY_OF_MONTH, timeNow.get(Calendar.DAY_OF_MONTH));
                    // Example: stored 08:00 several days ago. At 09:30 today's 08:00 has passed,
                    // so it becomes tomorrow's 08:00; at 07:00 it stays today.
                    if (xTime.before(timeNow))
                        xTime.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                case ALARM_REPEAT_EVERYWEEK:
                {//年月日不变，一周后
                    //x是星期几
                    int dayx = xTime.get(Calendar.DAY_OF_WEEK);
                    xTime.set(Calendar.YEAR, timeNow.get(Calendar.YEAR));
                    xTime.set(Calendar.MONTH, timeNow.get(Calendar.MONTH));
                    // The weekday was read before the date is overwritten, so setting it back
                    // with this week's number picks that weekday within the current week.
                    xTime.set(Calendar.DAY_OF_MONTH, timeNow.get(Calendar.DAY_OF_MONTH));
                    xTime.set(Calendar.WEEK_OF_MONTH, timeNow.get(Calendar.WEEK_OF_MONTH));
                    xTime.set(Calendar.DAY_OF_WEEK, dayx);
                    // If that weekday has already passed this week, including earlier today, the
                    // same weekday next week is used.
                    if (xTime.before(timeNow))
                        //每月7xn天后，这里用7天，保证落在周几上
                        xTime.add(Calendar.DAY_OF_MONTH, 7);
                    break;
                }
                case ALARM_REPEAT_EVERYMONTH:
                    //日不变，到下个月
                    xTime.set(Calendar.YEAR, timeNow.get(Calendar.YEAR));
                    xTime.set(Calendar.MONTH, timeNow.get(Calendar.MONTH));
                    // The chosen day and time of day are kept. If this month's slot has passed,
                    // it moves on to the same day of the next month.
                    if (xTime.before(timeNow))
                        xTime.add(Calendar.MONTH, 1);
                    break;
                case ALARM_ONE_SHOT:
                default:
                    break;
            }
        }
        return xTime;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart is the older entry point, and forwarding it runs the same action dispatch.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.d(TAG, "onStartCommand");

        // A sticky restart by the system passes no intent, so there is no action to run.
        String action = intent == null ? null : intent.getAction();
        Logger.d(TAG, action);
        if (AlarmService.ACTION_ALARM_FAT_SCALE.equalsIgnoreCase(action)) {
            alarmFatscale();
        } else if (AlarmService.ACTION_ALARM_TEST.equalsIgnoreCase(action)) {
            testOneShot();
        }


        // START_STICKY asks the system to recreate the service after it is killed and to pass a
        // null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is driven only through start intents.
        return null;
    }
}
