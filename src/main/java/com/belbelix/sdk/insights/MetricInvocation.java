package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

/**
 * Interface defining a metric invocation
 */
interface MetricInvocation {

    /**
     * Runs on a worker thread and must not be called from the main thread; it never returns null.
     */
    @NonNull
    @WorkerThread
    MetricResult execute(@NonNull Context context, @NonNull String key);
}
