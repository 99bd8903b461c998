package com.belvovik.mobileads;

import android.support.annotation.NonNull;

/**
 * Reports the playback progress of a video ad to its view four times a second while it plays.
 */
public class VideoProgressTracker implements Runnable {

    /**
     * 250 ms gives four ticks a second. The countdown shows whole seconds, so each number stays
     * for about four ticks.
     */
    private static final long INTERVAL_MS = 250;

    @NonNull
    private final VideoAdView videoAdView;

    private boolean running = false;

    public VideoProgressTracker(@NonNull VideoAdView videoAdView) {
        this.videoAdView = videoAdView;
    }

    void start() {
        if (!running) {
            running = true;
            videoAdView.post(this);
        }
    }

    void stop() {
        running = false;
        videoAdView.removeCallbacks(this);
    }

    @Override
    public void run() {
        // stop() clears the flag as well as removing queued runs, so a run that still arrives ends
        // the chain here without rescheduling.
        if (!running) {
            return;
        }
        videoAdView.onProgress(videoAdView.videoView.getCurrentPosition(), videoAdView.videoView.getDuration());
        videoAdView.postDelayed(this, INTERVAL_MS);
    }
}
