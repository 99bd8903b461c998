package com.belbelix.sdk.mediation;

import android.support.annotation.Nullable;

/**
 * Reports how long its loading took.
 */
public interface Latent {

    /**
     * Null when no latency was measured.
     */
    @Nullable
    Latency getLatency();
}
