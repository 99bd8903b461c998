package com.belbelix.sdk.base;

/**
 * Told when the activity holding the ad pauses.
 */
public interface ActivityPausedCallback {

    /**
     * BaseAd passes this on to its loaded adapter when one exists.
     */
    void onActivityPaused();
}
