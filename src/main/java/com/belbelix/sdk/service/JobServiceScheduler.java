package com.belbelix.sdk.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

/**
 * Hands a job to the {@link JobScheduler}; the job runs once a network is available.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class JobServiceScheduler {

    private JobServiceScheduler() {
    }

    public static void scheduleJob(@NonNull Context context, @NonNull JobInfo.Builder builder) {
        final JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The service can be unavailable. The job is then silently not scheduled.
        if (jobScheduler != null) {
            // Replaces any network requirement already set on the builder. Scheduling reuses the
            // builder's job id, so a pending job with that id is replaced.
            jobScheduler.schedule(builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        }
    }
}
