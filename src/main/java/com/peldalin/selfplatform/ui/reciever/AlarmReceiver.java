package com.peldalin.selfplatform.ui.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.ui.service.AlarmService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("AlarmReceiver", "onReceive");

        String action = intent.getAction();

        Logger.d("AlarmReceiver", action);
        // The constant is the receiver of equalsIgnoreCase, so a null action matches nothing
        // instead of throwing. Repeat and one-shot alarms are handled the same way.
        if (AlarmService.ACTION_ALARM_REPEAT.equalsIgnoreCase(action)) {
            //闹铃按时触发
            showFatScaleNotification(context);
        } else if (AlarmService.ACTION_ALARM_ONE_SHOT.equalsIgnoreCase(action)) {
            //闹铃按时触发
            showFatScaleNotification(context);
        }
    }

    private void showFatScaleNotification(Context context) {
    }


}
