package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.util.Printer;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the impressions of the views an adapter rendered, one tracker per view.
 */
public class ViewImpressionTrackerManager {

    @NonNull
    private final Map<View, ViewImpressionTracker> trackers = new HashMap<>();

    public boolean add(@NonNull View view, @NonNull ViewImpressionTracker.Listener listener,
                       @NonNull ImpressionOptions options, @NonNull VisibilityChecker visibilityChecker) {
        ViewImpressionTracker tracker = new ViewImpressionTracker(view, listener, options, visibilityChecker);
        // Views are keyed by identity. Tracking a view again stops its old tracker, so one view
        // never has two running checks.
        ViewImpressionTracker previous = trackers.put(view, tracker);
        if (previous != null) {
            previous.stop();
        }
        tracker.start();
        return true;
    }

    /**
     * Stops every tracker, including those that have already recorded their impression.
     */
    public void clear() {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.stop();
        }
        trackers.clear();
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "  trackedViews: " + trackers.size());
    }
}
