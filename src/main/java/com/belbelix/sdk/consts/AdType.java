package com.belbelix.sdk.consts;

import java.util.concurrent.TimeUnit;

/**
 * Ad formats, each with the time its cached media stays valid.
 */
public enum AdType {

    /**
     * Cached native media stays valid for one day, which is 86,400,000 ms.
     */
    NATIVE(TimeUnit.DAYS.toMillis(1));

    private final long ttlMillis;

    AdType(final long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    public long ttlMillis() {
        return ttlMillis;
    }
}
