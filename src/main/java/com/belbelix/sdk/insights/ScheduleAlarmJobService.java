/*
 * Runs Insights work as a JobScheduler job. onStartJob stores the JobParameters by job id under
 * the monitor, then passes the id and this service as completion callback to
 * Insights.instance().execute. When Insights calls onCompleted with that id, the parameters are
 * taken out of the cache and the job is finished without rescheduling. getJobBuilder supplies the
 * builder callers use to schedule this service.
 */
package com.belbelix.sdk.insights;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;

import com.belbelix.sdk.logger.Logger;

/**
 * JobScheduler implementation of the Alarm Scheduler
 */
@Keep
@RequiresApi(api = Build.VERSION_CODES.O)
public class ScheduleAlarmJobService extends JobService implements Insights.CompletionCallback {

    @NonNull
    private final Object monitor = new Object();

    @NonNull
    private SparseArray<JobParameters> jobParametersCache = new SparseArray<>();

    @NonNull
    static JobInfo.Builder getJobBuilder(@NonNull Context context) {
        ComponentName serviceComponent = new ComponentName(context, ScheduleAlarmJobService.class);
        // Every job built here uses id 0, so scheduling another one replaces any pending job with
        // that id.
        return new JobInfo.Builder(0, serviceComponent);
    }

    @Override
    public void onCompleted(int jobId) {
        final JobParameters params;
        // Get and remove run under one lock so a concurrent onStartJob cannot interleave between
        // them.
        synchronized (monitor) {
            params = jobParametersCache.get(jobId);
            jobParametersCache.remove(jobId);
        }
        jobFinished(params, false);
    }

    @Override
    public boolean onStartJob(@Nullable JobParameters params) {
        if (params == null) {
            Logger.warn("Failed to start ScheduleAlarmJobService. JobParameters is missing.");
            // Returning false tells the system no work is running for this job.
            return false;
        }

        Logger.internal("Insights | start ");
        synchronized (monitor) {
            jobParametersCache.put(params.getJobId(), params);
        }
        Insights.instance().execute(this, params.getJobId(), this);
        // True keeps the job active until jobFinished is called from onCompleted.
        return true;
    }

    @Override
    public boolean onStopJob(@Nullable JobParameters params) {
        // False asks the system not to reschedule a job it stopped early.
        return false;
    }
}
