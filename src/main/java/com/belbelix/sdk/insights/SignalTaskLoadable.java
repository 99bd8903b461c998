/*
 * Supplies TaskLoadable with an unmodifiable, ordered list of six jobs built from one Signal and
 * shared dependencies. TaskLoadable.load runs them in list order and stops before the next job
 * once the load is cancelled.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.belbelix.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class SignalTaskLoadable extends TaskLoadable {

    @NonNull
    private final List<Runnable> tasks;

    SignalTaskLoadable(@NonNull Context context,
                       @NonNull Signal signal,
                       @NonNull String endpointUrl,
                       @NonNull HttpClient httpClient,
                       @NonNull SignalFileStore storage,
                       @NonNull Handler handler) {
        // The list order is the run order, and the Signal is passed only to SignalsFlushJob.
        this.tasks = Collections.unmodifiableList(
                Arrays.asList(
                        new Runnable[]{
                                new VisitorIdJob(context),
                                new ConfigJob(context, endpointUrl, httpClient),
                                new SignalsFlushJob(context, storage, signal),
                                new ResetSessionJob(context),
                                new SignalsJob(context, httpClient, storage),
                                new RefreshJob(context, handler)
                        }
                )
        );
    }

    @NonNull
    @Override
    List<Runnable> getTasks() {
        return tasks;
    }
}
