package com.belbelix.sdk.network;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Queues loads on one thread of its own; {@link #cancel()} cancels every load not yet reported.
 */
public class LoaderSingleThreadDispatcher {

    @NonNull
    private final Loader loader;

    /**
     * Loads started and not yet reported. Guarded by its own lock because cancel() and the
     * callbacks may run on different threads.
     */
    @NonNull
    private final Set<Loader.Loadable> pending = new HashSet<>();

    public LoaderSingleThreadDispatcher(@NonNull String threadName) {
        // Each dispatcher owns its Loader, so its thread is not shared.
        this.loader = new Loader(threadName);
    }

    public void enqueue(@NonNull Loader.Loadable loadable, @NonNull final Loader.Callback callback) {
        synchronized (pending) {
            // Added before starting, so a cancel() made right after enqueue reaches this load.
            pending.add(loadable);
        }
        loader.startLoading(loadable, new Loader.Callback() {
            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                // Removed before the caller's callback runs, so a cancel() made inside the
                // callback does not touch this load.
                remove(loadable);
                callback.onLoadCompleted(loadable);
            }

            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                remove(loadable);
                callback.onLoadCanceled(loadable);
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
                remove(loadable);
                callback.onLoadError(loadable, e);
            }
        });
    }

    public void cancel() {
        synchronized (pending) {
            for (Loader.Loadable loadable : pending) {
                // This only sets the flag. Each load is still reported, as onLoadCanceled, through
                // Loader.
                loadable.cancelLoad();
            }
        }
    }

    private void remove(@NonNull Loader.Loadable loadable) {
        synchronized (pending) {
            pending.remove(loadable);
        }
    }
}
