package com.belbelix.sdk.base;

import android.support.annotation.Nullable;

/**
 * The in-feed ad pool settings from the handshake; a missing value keeps the pool's default.
 */
public final class InFeedAdPoolSettings {

    /**
     * Boxed so that an absent value stays distinct from zero, and zero stays a real value.
     */
    @Nullable
    public final Long adUnitTtlMillis;

    @Nullable
    public final InFeedCapacity capacity;

    public InFeedAdPoolSettings(@Nullable final Long adUnitTtlMillis,
                                @Nullable final InFeedCapacity capacity) {
        this.adUnitTtlMillis = adUnitTtlMillis;
        this.capacity = capacity;
    }
}
