/*
 * Base Loader.Loadable that runs the subclass's Runnable list in order. cancelLoad sets a volatile
 * flag that is checked before each task, so cancelling skips the remaining tasks but does not
 * interrupt the one already running.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import com.belbelix.sdk.network.Loader;

import java.io.IOException;
import java.util.List;

abstract class TaskLoadable implements Loader.Loadable {

    private volatile boolean cancelled;

    @NonNull
    abstract List<Runnable> getTasks();

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        for (Runnable task : getTasks()) {
            if (cancelled) {
                break;
            }
            task.run();
        }
    }
}
