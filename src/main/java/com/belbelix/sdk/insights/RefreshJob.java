/*
 * Schedules the next insights run from the delay the stored configuration reports. A delay of
 * Long.MAX_VALUE means nothing is scheduled. Delays under two minutes are also posted on the
 * handler when the alarm type is a wakeup type, and in that case the alarm is pushed out to two
 * minutes. The handler path calls Insights.instance().execute.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;

class RefreshJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final Handler handler;
    /**
     * May be null; then only the handler path runs.
     */
    @Nullable
    private final AlarmScheduler scheduler;

    @NonNull
    private final Runnable refreshRunnable;

    /* package */ RefreshJob(@NonNull Context context, @NonNull Handler handler) {
        this(context, handler, AlarmScheduler.create(context));
    }

    @VisibleForTesting
    /* package */ RefreshJob(@NonNull Context context,
                             @NonNull Handler handler,
                             @Nullable AlarmScheduler scheduler) {
        this.context = context;
        this.handler = handler;
        this.scheduler = scheduler;

        // Created once so each handler post runs the same runnable.
        this.refreshRunnable = new ExecuteInsightsRunnable(context);
    }

    @VisibleForTesting
    /* package */ void scheduleRefresh(@NonNull InsightsConfiguration configuration) {
        // Long.MAX_VALUE means nothing to schedule.
        final long nextDelay = configuration.getNextDelay();

        Logger.internal("Insights | Refresh[Job]: "
                + (nextDelay == Long.MAX_VALUE
                ? "None"
                : DateUtils.formatElapsedTime(nextDelay / DateUtils.SECOND_IN_MILLIS)));

        if (nextDelay != Long.MAX_VALUE) {

            final int alarmType = configuration.getAlarmType();
            long set = nextDelay;

            // Delays below the minimum alarm rate (2 minutes) are run through the handler,
            // and the alarm is set to the minimum rate.
            if (set < 120000L) {
                // remove pending refreshes
                handler.removeCallbacksAndMessages(null);

                // Handle only wakeup alarm types
                if (AlarmScheduler.isWakeupType(alarmType)) {
                    // Example: nextDelay 300 posts after 500 ms and sets the alarm at now +
                    // 120000; nextDelay 90000 posts after 90000 ms with the same alarm time.
                    // Non-wakeup types get no post, but their alarm still moves to two minutes.
                    handler.postDelayed(refreshRunnable, nextDelay <= 500 ? 500 : set);
                }

                set = 120000L;
            }

            if (scheduler != null) {
                // The alarm takes an absolute time, so the delay is added to Clock.now().
                scheduler.schedule(Clock.now() + set, alarmType);
            }

        }

    }

    @Override
    public void run() {
        // Reloads the configuration on each run so the delay reflects the latest saved state.
        scheduleRefresh(ConfigurationStore.load(context));
    }

    private static final class ExecuteInsightsRunnable implements Runnable {

        @NonNull
        private final Context context;

        private ExecuteInsightsRunnable(@NonNull final Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Insights.instance().execute(context);
        }

    }

}
