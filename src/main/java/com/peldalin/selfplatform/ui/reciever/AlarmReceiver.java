/*
 * Turns a scheduled alarm broadcast into a user notification. onReceive compares the intent's
 * action with the two alarm actions defined by AlarmService. Either one posts the same fat-scale
 * reminder, and any other action is only logged. Tapping the reminder opens FatscaleActivity, and
 * the reminder then removes itself.
 */
package com.peldalin.selfplatform.ui.reciever;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.ui.service.AlarmService;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_FAT_SCALE = "fat_scale_reminder";
    private static final int NOTIFICATION_FAT_SCALE = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("AlarmReceiver", "onReceive");

        String action = intent.getAction();

        Logger.d("AlarmReceiver", action);
        // The comparison is called on the constant, so a broadcast with a null action matches
        // neither branch instead of throwing. The repeating and one-shot alarms lead to the same
        // notification.
        if (AlarmService.ACTION_ALARM_REPEAT.equalsIgnoreCase(action)) {
            //闹铃按时触发
            showFatScaleNotification(context);
        } else if (AlarmService.ACTION_ALARM_ONE_SHOT.equalsIgnoreCase(action)) {
            //闹铃按时触发
            showFatScaleNotification(context);
        }
    }

    private void showFatScaleNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 点击提醒打开体脂秤
        Intent open = new Intent(context, FatscaleActivity.class);
        // A receiver's context has no activity task, so NEW_TASK is needed to start the activity
        // from the notification.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and the same target, every reminder reuses one immutable pending
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_body_fat)
                .setContentTitle(context.getString(R.string.fat_scale_reminder_title))
                .setContentText(context.getString(R.string.fat_scale_reminder_content))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // From Android O a notification with no channel is not shown, so the channel is created
        // and assigned before building. Repeating the call with the same id does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_FAT_SCALE,
                    context.getString(R.string.fat_scale_reminder_title), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_FAT_SCALE);
        }
        // The fixed id means a new reminder replaces one still showing instead of stacking beside
        // it.
        manager.notify(NOTIFICATION_FAT_SCALE, builder.build());
    }


}
