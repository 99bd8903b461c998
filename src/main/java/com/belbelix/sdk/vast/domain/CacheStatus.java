package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Where the media of a VAST model is played from.
 */
public class CacheStatus {

    public enum Status {
        /** Played from its remote url. */
        STREAMING,
        /** Played from the local file at {@link #url}. */
        LOADED,
        /** Failed to download. */
        ERROR,
        /** Being downloaded into the cache. */
        IS_LOADING
    }

    @NonNull
    public final Status status;

    /**
     * Local path of the cached media, for {@link Status#LOADED}.
     */
    @Nullable
    public final String url;

    /**
     * Leaves the path null. LOADED needs the two-argument form so the local path is set.
     */
    public CacheStatus(@NonNull final Status status) {
        this(status, null);
    }

    public CacheStatus(@NonNull final Status status, @Nullable final String url) {
        this.status = status;
        this.url = url;
    }
}
