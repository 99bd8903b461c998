/*
 * Receives the alarm broadcast built by createIntent, plus boot, power and clock-change system
 * events, and for any of them asks ScheduleJobHelper to schedule the next alarm.
 */
package com.belbelix.sdk.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;

/**
 * Receiver class which is listening for new Alarm schedule request.
 */
public class ScheduleAlarmReceiver extends BroadcastReceiver {

    @NonNull
    static Intent createIntent(@NonNull Context context) {
        // This action string must match the one checked in isScheduleAction, or fired alarms would
        // be logged and then ignored.
        return new Intent(context, ScheduleAlarmReceiver.class).setAction("com.belbelix.sdk.COLLECT");
    }

    private static boolean isScheduleAction(@Nullable String action) {
        // Alarms do not survive a reboot, and clock or timezone changes can move wall-clock
        // trigger times.
        return "com.belbelix.sdk.COLLECT".equals(action)
                // we need to re-schedule alarms after receive these events
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
    }

    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        Logger.internal("Insights | receive " + (intent == null ? "null" : intent.toUri(0)));

        // A null intent or any other action is only logged.
        if (intent != null && isScheduleAction(intent.getAction())) {
            ScheduleJobHelper.scheduleAlarm(context);
        }

    }

}
