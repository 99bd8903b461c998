/*
 * Submits insights work to a Loader. start and loadWithCallback submit the shared InsightsJobs
 * task, while load wraps each Signal in a new SignalTaskLoadable made by TaskFactory.
 * QueueCallback treats every outcome, whether completion, cancellation or error, as a cue to take
 * the next entry from pendingRequests, so queued work runs one item at a time. RequestQueueBuilder
 * derives every dependency from an InsightsSettings and passes one HttpClient, SignalFileStore and
 * Handler to both the shared jobs and the per-signal tasks.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A queue style request dispatcher
 */
class RequestQueue {

    /**
     * Insights pending requests
     */
    @NonNull
    private final Deque<Signal> pendingRequests = new ArrayDeque<>();

    @NonNull
    private final Loader loader;
    @NonNull
    private final InsightsJobs taskLoader;
    @NonNull
    private final TaskFactory taskFactory;

    private RequestQueue(@NonNull Loader loader,
                         @NonNull InsightsJobs taskLoader,
                         @NonNull TaskFactory taskFactory) {
        this.loader = loader;
        this.taskLoader = taskLoader;
        this.taskFactory = taskFactory;
    }

    /**
     * Synchronized so that callbacks arriving together cannot poll the deque concurrently;
     * pollFirst takes entries in first-in order.
     */
    private synchronized void loadNext() {

        if (!pendingRequests.isEmpty()) {
            load(pendingRequests.pollFirst());
        }
    }

    void start() {
        loader.startLoading(taskLoader, new QueueCallback());
    }

    /**
     * Reports requestId once for whichever outcome occurs, errors included, and does not advance
     * pendingRequests, unlike the QueueCallback used by start and load.
     */
    void loadWithCallback(final int requestId, @NonNull final Insights.CompletionCallback callback) {

        loader.startLoading(
                taskLoader,
                new Loader.Callback() {
                    @Override
                    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                        callback.onCompleted(requestId);
                    }

                    @Override
                    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                        callback.onCompleted(requestId);
                    }

                    @Override
                    public void onLoadError(@NonNull Loader.Loadable loadable,
                                            @NonNull IOException e) {
                        callback.onCompleted(requestId);
                    }
                });
    }

    /**
     * A fresh task is created for each signal, so cancelling one load does not affect others.
     */
    void load(@NonNull Signal signal) {
        loader.startLoading(taskFactory.createTask(signal),
                new QueueCallback());
    }

    /**
     * Handles cancellation and errors the same way as success, so one failed request does not stop
     * the requests queued after it.
     */
    private class QueueCallback implements Loader.Callback {

        @Override
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            loadNext();
        }

        @Override
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            loadNext();
        }

        @Override
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
            loadNext();
        }
    }

    /**
     * Holds the dependencies shared by every per-signal task, so load only has to supply the
     * Signal.
     */
    private static final class TaskFactory {
        @NonNull
        private final Context context;
        @NonNull
        private final String endpointUrl;
        @NonNull
        private final HttpClient httpClient;
        @NonNull
        private final SignalFileStore storage;
        @NonNull
        private final Handler handler;

        private TaskFactory(@NonNull Context context,
                            @NonNull String endpointUrl,
                            @NonNull HttpClient httpClient,
                            @NonNull SignalFileStore storage,
                            @NonNull Handler handler) {
            this.context = context;
            this.endpointUrl = endpointUrl;
            this.httpClient = httpClient;
            this.storage = storage;
            this.handler = handler;
        }

        @NonNull
        SignalTaskLoadable createTask(@NonNull Signal signal) {
            return new SignalTaskLoadable(
                    context,
                    signal,
                    endpointUrl,
                    httpClient,
                    storage,
                    handler
            );
        }
    }

    static class RequestQueueBuilder {

        @Nullable
        private InsightsSettings settings;
        @Nullable
        private String name;
        @Nullable
        private String endpointUrl;
        @Nullable
        private Integer timeoutMillis;
        @Nullable
        private File cacheDirectory;
        @Nullable
        private Loader loader;
        @Nullable
        private Handler handler;
        @Nullable
        private InsightsJobs taskLoader;
        @Nullable
        private TaskFactory taskFactory;

        @NonNull
        RequestQueueBuilder setSettings(@Nullable InsightsSettings settings) {
            this.settings = settings;
            return this;
        }

        /**
         * The name, URL, cache directory and timeout are taken from the settings only when they
         * are still null, and missing settings fall back to the builder defaults.
         */
        @NonNull
        RequestQueue build(@NonNull Context context) {

            if (settings == null) {
                settings = new InsightsSettings.InsightsSettingsBuilder().build();
            }
            if (name == null) {
                name = settings.name;
            }
            if (endpointUrl == null) {
                endpointUrl = settings.endpointUrl;
            }
            if (cacheDirectory == null) {
                cacheDirectory = settings.cacheDirectory;
            }
            if (timeoutMillis == null) {
                timeoutMillis = settings.timeoutMillis;
            }

            // Storage and HTTP client are created anew on each build and then shared between the
            // jobs and the task factory.
            final SignalFileStore storage = new SignalFileStore(context, cacheDirectory);
            final HttpClient httpClient = new HttpClient(timeoutMillis);
            // Defaults to a Handler on the main looper when none was set.
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            if (loader == null) {
                loader = new Loader(name);
            }
            if (taskLoader == null) {
                taskLoader = new InsightsJobs(context, endpointUrl, httpClient, storage,
                        handler);
            }
            if (taskFactory == null) {
                taskFactory = new TaskFactory(context, endpointUrl, httpClient, storage,
                        handler);
            }

            return new RequestQueue(loader, taskLoader, taskFactory);
        }
    }
}
