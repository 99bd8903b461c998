/*
 * Schedules a one-off broadcast to ScheduleAlarmReceiver through the system AlarmManager, using a
 * strategy picked once by API level for how the alarm is set. create returns null when
 * AlarmManager is unavailable; schedule builds the broadcast PendingIntent and hands it, with
 * trigger time and alarm type, to that strategy. Failures while building or setting the alarm are
 * swallowed, so a call may silently set nothing.
 */
package com.belbelix.sdk.insights;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

/**
 * AlarmManager wrapper. Helper class for scheduling an Alarm.
 */
class AlarmScheduler {

    @NonNull
    final Context context;

    interface AlarmStrategy {

        /**
         * startAtMillis is read in the clock of type: wall-clock time for the RTC types, time
         * since boot for the ELAPSED_REALTIME types.
         */
        void schedule(long startAtMillis, @NonNull PendingIntent pendingIntent, int type);
    }

    abstract static class BaseAlarmStrategy implements AlarmStrategy {

        @NonNull
        final AlarmManager alarmManager;

        BaseAlarmStrategy(@NonNull AlarmManager alarmManager) {
            this.alarmManager = alarmManager;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static final class ExactAlarmStrategy extends BaseAlarmStrategy {

        private ExactAlarmStrategy(@NonNull AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public void schedule(long startAtMillis, @NonNull PendingIntent pendingIntent, int type) {
            // From KitKat on, plain set is inexact and may be batched, so setExact keeps the
            // requested time.
            alarmManager.setExact(type, startAtMillis, pendingIntent);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static final class IdleAlarmStrategy extends BaseAlarmStrategy {

        private IdleAlarmStrategy(@NonNull AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public void schedule(long startAtMillis, @NonNull PendingIntent pendingIntent, int type) {
            // Wakeup alarms use the allow-while-idle variant so they can still fire during Doze;
            // non-wakeup types fall back to setExact.
            if (isWakeupType(type)) {
                alarmManager.setExactAndAllowWhileIdle(type, startAtMillis, pendingIntent);
            } else {
                alarmManager.setExact(type, startAtMillis, pendingIntent);
            }
        }
    }

    private static final class LegacyAlarmStrategy extends BaseAlarmStrategy {

        private LegacyAlarmStrategy(AlarmManager alarmManager) {
            super(alarmManager);
        }

        @Override
        public void schedule(long startAtMillis, @NonNull PendingIntent pendingIntent, int type) {
            // Before KitKat, set already fires at the requested time.
            alarmManager.set(type, startAtMillis, pendingIntent);
        }
    }

    @NonNull
    private final AlarmStrategy strategy;

    private AlarmScheduler(@NonNull Context context, @NonNull AlarmStrategy strategy) {
        this.context = context;
        this.strategy = strategy;
    }

    @Nullable
    private static PendingIntent createAlarmIntent(@NonNull Context context, int flags) {
        Intent intent = ScheduleAlarmReceiver.createIntent(context);
        try {
            // Request code 0 and the fixed receiver intent make every call resolve to the same
            // PendingIntent, so a new alarm replaces a pending one instead of adding a second.
            return PendingIntent.getBroadcast(context, 0, intent, flags);
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    private static AlarmStrategy createStrategy(@NonNull AlarmManager alarmManager) {
        // Checked newest first: for example, API 21 gets ExactAlarmStrategy and API 18 gets
        // LegacyAlarmStrategy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new IdleAlarmStrategy(alarmManager);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new ExactAlarmStrategy(alarmManager);
        } else {
            return new LegacyAlarmStrategy(alarmManager);
        }
    }

    @Nullable
    static AlarmScheduler create(@NonNull Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager == null ? null : new AlarmScheduler(context, createStrategy(alarmManager));
    }

    /**
     * True only for RTC_WAKEUP and ELAPSED_REALTIME_WAKEUP.
     */
    static boolean isWakeupType(int type) {
        return AlarmManager.RTC_WAKEUP == type || AlarmManager.ELAPSED_REALTIME_WAKEUP == type;
    }

    void schedule(long startAtMillis, int type) {
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent; FLAG_ONE_SHOT lets it
        // be sent once.
        PendingIntent pendingIntent = createAlarmIntent(context,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            try {
                // A null PendingIntent or an exception from AlarmManager leaves no alarm set, and
                // the caller is not told.
                strategy.schedule(startAtMillis, pendingIntent, type);
            } catch (Exception e) {
                // scheduling failures are ignored
            }
        }
    }

}
