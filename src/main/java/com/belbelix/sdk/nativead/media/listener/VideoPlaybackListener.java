package com.belbelix.sdk.nativead.media.listener;

/**
 * Told when the video of an ad starts and completes.
 */
public interface VideoPlaybackListener {

    void onVideoStarted();

    void onVideoCompleted();
}
