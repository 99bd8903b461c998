package com.belbelix.sdk.nativead.mediation;

import com.belbelix.sdk.mediation.MediationListener;

/**
 * Receives the events of a {@link NativeMediationAdapter}.
 */
public interface NativeMediationListener extends MediationListener {

    /**
     * Adds the end of video playback to the base listener's events.
     */
    void onVideoComplete();
}
