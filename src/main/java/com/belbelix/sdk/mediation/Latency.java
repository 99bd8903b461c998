package com.belbelix.sdk.mediation;

import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * Time spent loading the resources of an ad from the CDN.
 */
public final class Latency {

    public final long cdnMillis;

    private Latency(long cdnMillis) {
        this.cdnMillis = cdnMillis;
    }

    public static final class Builder {

        private long cdnStart;
        private long cdnMillis;

        @NonNull
        public Builder startCdnMeasure() {
            cdnStart = SystemClock.elapsedRealtime();
            return this;
        }

        @NonNull
        public Builder stopCdnMeasure() {
            // Uses elapsedRealtime, which keeps counting in deep sleep. Stopping without starting
            // measures from boot, because cdnStart stays 0.
            cdnMillis = SystemClock.elapsedRealtime() - cdnStart;
            return this;
        }

        @NonNull
        public Latency build() {
            // A builder that never measured gives 0 ms.
            return new Latency(cdnMillis);
        }
    }
}
