package com.belbelix.sdk.base;

import android.support.annotation.Nullable;

/**
 * The in-feed ad pool size from the handshake; a missing value keeps the pool's default.
 */
public final class InFeedCapacity {

    /**
     * Each bound is boxed so that absent differs from zero. A zero sent in the handshake is a real
     * value, not the default.
     */
    @Nullable
    public final Integer min;

    @Nullable
    public final Integer max;

    @Nullable
    public final Integer maxVideo;

    public InFeedCapacity(@Nullable final Integer min,
                          @Nullable final Integer max,
                          @Nullable final Integer maxVideo) {
        this.min = min;
        this.max = max;
        this.maxVideo = maxVideo;
    }
}
