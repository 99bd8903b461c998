package com.belbelix.sdk.network;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues loads on one thread shared by every dispatcher of the same name; a load enqueued under a
 * key that is still loading is not started again, its callback joins the running one.
 */
public class LoaderStaticThreadDispatcher {

    /**
     * One Loader per thread name for the whole process. Dispatchers with equal names share its
     * thread and queue, and entries are never removed here.
     */
    private static final Map<String, Loader> LOADERS = new HashMap<>();

    /**
     * Callbacks waiting on each running load, keyed by thread name and load key.
     */
    private static final Map<String, List<Loader.Callback>> PENDING = new HashMap<>();

    @NonNull
    private final Loader loader;

    @NonNull
    private final String threadName;

    public LoaderStaticThreadDispatcher(@NonNull String threadName) {
        this.threadName = threadName;
        synchronized (LOADERS) {
            Loader loader = LOADERS.get(threadName);
            if (loader == null) {
                loader = new Loader(threadName);
                LOADERS.put(threadName, loader);
            }
            this.loader = loader;
        }
    }

    public void enqueue(@NonNull String key, @NonNull Loader.Loadable loadable,
                        @NonNull Loader.Callback callback) {
        // Thread "io" with key "ad1" gives "io", a newline, then "ad1". Equal keys on different
        // thread names therefore never join.
        final String pendingKey = threadName + '\n' + key;
        synchronized (PENDING) {
            List<Loader.Callback> callbacks = PENDING.get(pendingKey);
            // A load under this key is already running. The new loadable is not started, and its
            // callback gets the running load's outcome and that loadable instance.
            if (callbacks != null) {
                callbacks.add(callback);
                return;
            }
            callbacks = new ArrayList<>();
            callbacks.add(callback);
            PENDING.put(pendingKey, callbacks);
        }
        loader.startLoading(loadable, new Loader.Callback() {
            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                // take() removes the entry first, so an enqueue made from within a callback starts
                // a new load.
                for (Loader.Callback callback : take(pendingKey)) {
                    callback.onLoadCompleted(loadable);
                }
            }

            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                for (Loader.Callback callback : take(pendingKey)) {
                    callback.onLoadCanceled(loadable);
                }
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
                for (Loader.Callback callback : take(pendingKey)) {
                    callback.onLoadError(loadable, e);
                }
            }
        });
    }

    @NonNull
    private static List<Loader.Callback> take(@NonNull String pendingKey) {
        synchronized (PENDING) {
            final List<Loader.Callback> callbacks = PENDING.remove(pendingKey);
            // An empty list when the entry is gone, so the loop does nothing.
            return callbacks != null ? callbacks : new ArrayList<Loader.Callback>();
        }
    }
}
