package com.belbelix.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Checks a view periodically and records one impression once it stayed visible long enough.
 */
public class ViewImpressionTracker implements Runnable {

    static final long CHECK_INTERVAL_MILLIS = 100;

    /**
     * Receives the impression of a tracked view.
     */
    public interface Listener {
        void recordImpression(@NonNull View view);
    }

    /**
     * Every tracker posts to the main thread, so run and the visibility checks happen there.
     */
    @NonNull
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    @NonNull
    final View view;
    @NonNull
    private final Listener listener;
    @NonNull
    private final ImpressionOptions options;
    @NonNull
    private final VisibilityChecker visibilityChecker;

    /**
     * -1 means not visible now. Any hidden check resets it, so the visible time must be
     * continuous.
     */
    private long visibleSince = -1;

    ViewImpressionTracker(@NonNull View view, @NonNull Listener listener,
                          @NonNull ImpressionOptions options, @NonNull VisibilityChecker visibilityChecker) {
        this.view = view;
        this.listener = listener;
        this.options = options;
        this.visibilityChecker = visibilityChecker;
    }

    void start() {
        HANDLER.postDelayed(this, CHECK_INTERVAL_MILLIS);
    }

    void stop() {
        HANDLER.removeCallbacks(this);
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        if (visibilityChecker.isVisible(view, options.minVisiblePercent)) {
            if (visibleSince < 0) {
                visibleSince = now;
            }
            // Example: with minVisibleMillis 1000 and checks 100 ms apart, the impression comes
            // about ten checks after the first visible one. With 0, the first visible check
            // records it.
            if (now - visibleSince >= options.minVisibleMillis) {
                listener.recordImpression(view);
                // One impression only: no further check is posted after this.
                return;
            }
        } else {
            visibleSince = -1;
        }
        HANDLER.postDelayed(this, CHECK_INTERVAL_MILLIS);
    }
}
