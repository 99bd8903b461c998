package com.belbelix.sdk.vast.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.network.TrackingRequest;
import com.belbelix.sdk.vast.domain.VastModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fires the VAST tracking urls of a {@link VastModel}, each event once; while playing it also
 * follows the player's progress for the quartile events.
 */
public class VastEventReporter {

    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    @NonNull
    private final VastModel vastModel;
    /**
     * Event names already sent; each name fires at most once per reporter, so resume, pause and
     * mute are reported only the first time.
     */
    @NonNull
    private final Set<String> fired = new HashSet<>();
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private VideoPlayer player;

    @NonNull
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            final VideoPlayer current = player;
            // Without a player the task stops rescheduling itself.
            if (current == null) {
                return;
            }
            final int duration = current.getDuration();
            // A duration of 0 or less is not known yet; the task keeps polling.
            if (duration > 0) {
                // For example, 15000 of 30000 ms gives 0.5, which fires firstQuartile and midpoint
                // if they were not sent yet.
                final float progress = (float) current.getCurrentPosition() / duration;
                if (progress >= 0.25f) {
                    track("firstQuartile");
                }
                if (progress >= 0.5f) {
                    track("midpoint");
                }
                if (progress >= 0.75f) {
                    track("thirdQuartile");
                }
            }
            // Runs again every 250 ms until stopProgress() or until the player is gone.
            handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    public VastEventReporter(@NonNull final VastModel vastModel) {
        this.vastModel = vastModel;
    }

    public void setPlayer(@Nullable final VideoPlayer player) {
        this.player = player;
    }

    public void trackStart() {
        // Impression urls go under the name "impression" in the same fired set as the tracking
        // events.
        fire("impression", vastModel.impressionUrls);
        track("creativeView");
        track("start");
        startProgress();
    }

    public void trackResume() {
        track("resume");
        startProgress();
    }

    public void trackPause() {
        track("pause");
        stopProgress();
    }

    public void trackPausedState() {
        stopProgress();
    }

    public void trackResumedState() {
        startProgress();
    }

    public void trackMute() {
        track("mute");
    }

    public void trackSkip() {
        track("skip");
    }

    public void trackClose() {
        track("close");
        track("closeLinear");
    }

    public void trackCompletion() {
        stopProgress();
        track("complete");
    }

    public void trackError() {
        stopProgress();
        fire("error", vastModel.errorUrls);
    }

    public void release() {
        stopProgress();
        player = null;
    }

    private void startProgress() {
        // Removed first, so starting twice still leaves one loop.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MILLIS);
    }

    private void stopProgress() {
        handler.removeCallbacks(progressTask);
    }

    private void track(@NonNull final String event) {
        final List<String> urls = vastModel.trackingEvents.get(event);
        // An event missing from the model is still marked as fired, with nothing fetched.
        fire(event, urls == null ? Collections.<String>emptyList() : urls);
    }

    private void fire(@NonNull final String event, @NonNull final List<String> urls) {
        if (fired.add(event)) {
            TrackingRequest.fetch(urls);
        }
    }
}
