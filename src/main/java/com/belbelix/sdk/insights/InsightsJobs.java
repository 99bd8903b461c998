/*
 * Collects the six insights jobs into one fixed, ordered, unmodifiable list of Runnables and hands
 * it to the TaskLoadable base through getTasks(). The order is visitor id, config, periodic
 * metrics, session reset, signals and refresh. The production constructor builds each job from
 * shared dependencies, and the testing constructor accepts ready-made jobs.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class InsightsJobs extends TaskLoadable {

    @NonNull
    private final List<Runnable> jobs;

    InsightsJobs(@NonNull Context context,
                 @NonNull String insightsUrl,
                 @NonNull HttpClient httpClient,
                 @NonNull SignalFileStore signalFileStore,
                 @NonNull Handler contextHandler) {
        // PeriodicMetricsJob and SignalsJob get the same SignalFileStore, and ConfigJob and
        // SignalsJob get the same HttpClient, so both writers and the uploader work on one set of
        // files.
        this(new VisitorIdJob(context),
                new ConfigJob(context, insightsUrl, httpClient),
                new PeriodicMetricsJob(context, signalFileStore),
                new ResetSessionJob(context),
                new SignalsJob(context, httpClient, signalFileStore),
                new RefreshJob(context, contextHandler));
    }

    @VisibleForTesting
    /* package */ InsightsJobs(@NonNull VisitorIdJob visitorIdJob,
                               @NonNull ConfigJob configJob,
                               @NonNull PeriodicMetricsJob periodicMetricsJob,
                               @NonNull ResetSessionJob resetSessionJob,
                               @NonNull SignalsJob signalsJob,
                               @NonNull RefreshJob refreshJob) {

        // The Runnable cast makes Arrays.asList infer List<Runnable>. The unmodifiable wrapper
        // keeps callers of getTasks() from changing the order or membership of the jobs.
        jobs = Collections.unmodifiableList(Arrays.asList((Runnable) visitorIdJob, configJob, periodicMetricsJob, resetSessionJob, signalsJob,
                refreshJob));

    }

    @NonNull
    @Override
    /* package */ List<Runnable> getTasks() {
        return jobs;
    }

}
