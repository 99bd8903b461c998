package com.belvovik.mobileads;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Forwards the end of playback and playback errors of a video ad to its view.
 */
public class MyVideoViewListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @NonNull
    private final VideoAdView videoAdView;

    public MyVideoViewListener(@NonNull VideoAdView videoAdView) {
        this.videoAdView = videoAdView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        videoAdView.onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(BelvovikActivity.logTag, "Video playback failed: " + what + "/" + extra);
        videoAdView.onPlaybackError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        // The view is closed once, through onPlaybackError.
        return true;
    }
}
