package com.belbelix.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link Loadable}s one after another on a background thread and reports each outcome on
 * the looper of the thread that started it.
 */
public class Loader {

    public interface Loadable {

        void cancelLoad();

        boolean isLoadCanceled();

        void load() throws IOException, InterruptedException;
    }

    public interface Callback {

        void onLoadCompleted(@NonNull Loadable loadable);

        void onLoadCanceled(@NonNull Loadable loadable);

        void onLoadError(@NonNull Loadable loadable, @NonNull IOException e);
    }

    @NonNull
    private final ThreadPoolExecutor executor;

    private volatile boolean released;

    public Loader(@NonNull final String threadName) {
        // At most one thread with an unbounded queue, so loadables run strictly one after another
        // in the order they were started.
        this.executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(@NonNull Runnable runnable) {
                        return new Thread(runnable, threadName);
                    }
                });
        // Lets the idle thread end after 30 seconds. The next load then starts a fresh thread
        // under the same name.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public void startLoading(@NonNull Loadable loadable, @NonNull Callback callback) {
        // Results go to the caller's looper. A caller without a looper gets them on the main
        // thread.
        final Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(new LoadTask(loadable, callback, handler));
    }

    public void release() {
        released = true;
        // Interrupts a running load and drops queued ones, which then get no callback at all.
        executor.shutdownNow();
    }

    private final class LoadTask implements Runnable {

        @NonNull
        private final Loadable loadable;
        @NonNull
        private final Callback callback;
        @NonNull
        private final Handler handler;

        private LoadTask(@NonNull Loadable loadable, @NonNull Callback callback,
                         @NonNull Handler handler) {
            this.loadable = loadable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            IOException error = null;
            // An already canceled loadable is skipped, but it still gets its onLoadCanceled
            // callback.
            if (!loadable.isLoadCanceled()) {
                try {
                    loadable.load();
                } catch (IOException e) {
                    error = e;
                } catch (InterruptedException e) {
                    // An interrupt counts as cancellation, so delivery reports onLoadCanceled.
                    loadable.cancelLoad();
                } catch (RuntimeException e) {
                    // Wrapped so runtime failures reach onLoadError instead of ending the worker
                    // thread.
                    error = new IOException(e);
                }
            }
            final IOException result = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked at delivery, so no callback runs after release, even for a load that
                    // already finished.
                    if (released) {
                        return;
                    }
                    // Cancellation is checked at delivery time and wins over both an error and a
                    // result, so a cancel after load() returned is still reported as canceled.
                    if (loadable.isLoadCanceled()) {
                        callback.onLoadCanceled(loadable);
                    } else if (result != null) {
                        callback.onLoadError(loadable, result);
                    } else {
                        callback.onLoadCompleted(loadable);
                    }
                }
            });
        }
    }
}
