package com.belvovik.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/**
 * The view of a video ad: plays the cached video, counts down the time left and reports the end
 * of playback, with its reward, to its listener.
 */
@SuppressLint("ViewConstructor")
public class VideoAdView extends FrameLayout {

    /**
     * The preferences that hold the video cache entries of each zone.
     */
    public static final String CACHE_PREFS = "com.belvovik.mobileads.VideoAdView.CACHE";

    /**
     * Listener of a video ad view.
     */
    public interface VideoAdListener {
        void onOpened();

        void onRewardEarned();

        void hideCloseButton();

        void onLeftApplication();

        void onCloseRequested();
    }

    /**
     * The video view, which tells its progress tracker when playback starts and stops.
     */
    public static class AdVideoView extends VideoView {

        @Nullable
        private VideoProgressTracker progressTracker;

        AdVideoView(@NonNull Context context) {
            super(context);
        }

        public void setProgressTracker(@Nullable VideoProgressTracker progressTracker) {
            this.progressTracker = progressTracker;
        }

        public void setListener(@NonNull MyVideoViewListener listener) {
            setOnCompletionListener(listener);
            setOnErrorListener(listener);
        }

        @Override
        public void start() {
            super.start();
            // start ignores repeated calls while the tracker runs, so starting playback again does
            // not double the ticks.
            if (progressTracker != null) {
                progressTracker.start();
            }
        }

        @Override
        public void stopPlayback() {
            // The tracker is stopped before the player is released, so no later tick queries a
            // stopped player.
            stopProgressTracker();
            super.stopPlayback();
        }

        void stopProgressTracker() {
            if (progressTracker != null) {
                progressTracker.stop();
            }
        }
    }

    /**
     * The url the cached video was downloaded from.
     */
    String videoSource;

    /**
     * The ad read from the cached VAST tag.
     */
    VideoAdData adData;

    /**
     * Whether playback allows the ad to be closed.
     */
    boolean closeAfterPlayback = false;

    @NonNull
    final AdVideoView videoView;

    @NonNull
    private final TextView countdownLabel;

    @Nullable
    private VideoAdListener listener;

    private boolean rewardEarned = false;

    public VideoAdView(@NonNull Context context) {
        super(context);
        videoView = new AdVideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        countdownLabel = new TextView(context);
        countdownLabel.setTextColor(0xFFFFFFFF);
        countdownLabel.setVisibility(View.GONE);
        addView(countdownLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing without a click-through link. With one, the link opens outside
                // the app and the listener is told the app was left.
                if (adData != null && !TextUtils.isEmpty(adData.clickThroughUrl)) {
                    BelvovikBrowser.openExternal(getContext(), adData.clickThroughUrl);
                    if (listener != null) {
                        listener.onLeftApplication();
                    }
                }
            }
        });
    }

    /**
     * Deletes the cache entry and files of a zone.
     */
    public static void deleteCachedVideo(@Nullable String zoneTag, @NonNull Context context) {
        // Keys here and file names below are the zone tag plus a suffix: "vd" and "tm" in the
        // preferences, "vst" and "vd" in the cache directory. apply() writes to disk in the
        // background.
        context.getApplicationContext().getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .remove(zoneTag + "vd")
                .remove(zoneTag + "tm")
                .apply();
        final File directory = FileUtils.getCacheDirectory(context);
        // delete returns false for a missing file, so a zone with no cache passes through without
        // effect.
        new File(directory, zoneTag + "vst").delete();
        new File(directory, zoneTag + "vd").delete();
    }

    public void setIsControlsVisible(boolean visible) {
        countdownLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(@Nullable VideoAdListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (listener != null) {
            // The close button is hidden and the opening reported before playback starts.
            listener.hideCloseButton();
            listener.onOpened();
        }
        // This also starts the progress tracker when one is set.
        videoView.start();
    }

    public void release() {
        videoView.stopPlayback();
    }

    /**
     * @return the reward of the ad, or null if it has none
     */
    @Nullable
    public VideoReward getReward() {
        final VideoAdData.RewardConfig config = adData == null ? null : adData.rewardConfig;
        // A new VideoReward on every call. It is returned even when the reward is disabled, since
        // only the presence of a config is checked.
        return config == null ? null : new VideoReward(config.type, config.getAmount(), config.imageUrl);
    }

    /**
     * @return whether a message about the earned reward is shown before the ad closes
     */
    public boolean hasPostRollMessage() {
        return rewardEarned;
    }

    void onProgress(int position, int duration) {
        // Rounds up so the last partial second still shows: a 10000 ms video at 8400 ms gives
        // (1600 + 999) / 1000 = 2. At the end, or with a negative duration before the video is
        // prepared, the label empties.
        final int secondsLeft = (duration - position + 999) / 1000;
        countdownLabel.setText(secondsLeft > 0 ? String.valueOf(secondsLeft) : "");
    }

    void onPlaybackCompleted() {
        // The tracker is stopped first so no later tick rewrites the countdown after playback
        // ended.
        videoView.stopProgressTracker();
        closeAfterPlayback = true;
        // A reward is granted only for a Reward element with enabled="true". rewardEarned also
        // decides hasPostRollMessage.
        if (adData != null && adData.isRewardable() && adData.rewardConfig.enabled) {
            rewardEarned = true;
            if (listener != null) {
                listener.onRewardEarned();
            }
        }
        if (listener != null) {
            // Close is requested after the reward callback, so the listener learns of the reward
            // before the ad closes.
            listener.onCloseRequested();
        }
    }

    void onPlaybackError() {
        videoView.stopProgressTracker();
        // An error allows closing like a completed playback but never earns the reward.
        closeAfterPlayback = true;
        if (listener != null) {
            listener.onCloseRequested();
        }
    }
}
