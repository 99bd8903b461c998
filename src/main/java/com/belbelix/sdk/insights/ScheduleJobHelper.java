/*
 * Starts the alarm-scheduling work: through a scheduled job on API 26 and above, and by starting a
 * service directly on older versions.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.belbelix.sdk.service.JobServiceScheduler;

class ScheduleJobHelper {

    static void scheduleAlarm(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            JobServiceScheduler.scheduleJob(
                context,
                ScheduleAlarmJobService.getJobBuilder(context)
            );
        } else {
            context.startService(ScheduleAlarmService.createIntent(context));
        }
    }
}
