/*
 * Holds one signal-collection session: an id, a ttl, an absolute expiry time, a keep-until time, a
 * failure count and the size of the session's signal file. Values are saved to and read back from
 * SharedPreferences under a key prefix, and removeFromPreferences deletes the same key set. The
 * builder leaves unread fields null and fills them in build(): the ttl becomes one day when absent
 * or non-positive, the expiry becomes now plus the ttl, and the other fields become zero. build()
 * returns null when the id is empty.
 */
package com.belbelix.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

/* package */ class MetricSession {

    /**
     * SignalFileStore uses this id as the session's file name.
     */
    @NonNull
    /* package */ final String id;
    /* package */ final long ttl;
    /**
     * Absolute time on the Clock.now() scale, not a duration.
     */
    @VisibleForTesting
    /* package */ final long expired;
    /* package */ final long keep;
    /* package */ final int numFailures;
    /* package */ final long signalSampleBytes;

    /* package */ static void removeFromPreferences(@NonNull SharedPreferences.Editor editor,
                                                    @NonNull String prefix) {
        // Removes exactly the keys from addPreferenceKeys, so a new field has to be added there as
        // well as in saveToPreferences and the preferences constructor.
        final List<String> keys = new ArrayList<>();
        addPreferenceKeys(prefix, keys);
        for (final String key : keys) {
            editor.remove(key);
        }
    }

    /* package */ static void addPreferenceKeys(@NonNull String prefix,
                                                @NonNull List<String> keys) {

        // These names must stay identical to the ones in saveToPreferences and the preferences
        // builder constructor.
        keys.add(prefix + ".id");
        keys.add(prefix + ".ttl");
        keys.add(prefix + ".expired");
        keys.add(prefix + ".keep");
        keys.add(prefix + ".numFailures");
        keys.add(prefix + ".signalSampleBytes");

    }

    @VisibleForTesting
    /* package */ MetricSession(@NonNull String id,
                                long ttl,
                                long expired,
                                long keep,
                                int numFailures,
                                long signalSampleBytes) {
        this.id = id;
        this.ttl = ttl;
        this.expired = expired;
        this.keep = keep;
        this.numFailures = numFailures;
        this.signalSampleBytes = signalSampleBytes;
    }

    /* package */ boolean isExpired() {
        // Inclusive: a session whose expiry equals the current time counts as expired.
        return expired <= Clock.now();
    }

    /* package */ long getRemainingTtl() {
        // Clamped to zero once the session has expired.
        return Math.max(0, expired - Clock.now());
    }

    /* package */ void saveToPreferences(@NonNull SharedPreferences.Editor editor,
                                         @NonNull String prefix) {

        editor.putString(prefix + ".id", id);
        editor.putLong(prefix + ".ttl", ttl);
        editor.putLong(prefix + ".expired", expired);
        editor.putLong(prefix + ".keep", keep);
        editor.putInt(prefix + ".numFailures", numFailures);
        editor.putLong(prefix + ".signalSampleBytes", signalSampleBytes);

    }

    /**
     * Inclusive as well. With the default keep of 0, a session is not kept for any positive
     * current time.
     */
    public boolean isKept() {
        return keep >= Clock.now();
    }

    /* package */ long getRemainingKeep() {
        // Example: with keep = now + 3000 it returns 3000; after that time it returns 0.
        return Math.max(0, keep - Clock.now());
    }

    @NonNull
    /* package */ MetricSessionBuilder toBuilder() {
        return new MetricSessionBuilder(this);
    }

    /* package */ static class MetricSessionBuilder {

        /**
         * Each field is boxed so that null means unset and build() can apply its default.
         */
        @Nullable
        private String id;
        @Nullable
        private Long ttl;
        @Nullable
        private Long expired;
        @Nullable
        private Long keep;
        @Nullable
        private Integer numFailures;
        @Nullable
        private Long signalSampleBytes;

        /* package */ MetricSessionBuilder() {
        }

        /* package */ MetricSessionBuilder(@NonNull SharedPreferences preferences,
                                           @NonNull String prefix) {

            // The contains checks leave missing values null instead of reading a 0 default, so
            // build() computes ttl and expiry defaults only for absent keys.
            id = preferences.getString(prefix + ".id", null);
            final String ttlKey = prefix + ".ttl";
            if (preferences.contains(ttlKey)) {
                ttl = preferences.getLong(ttlKey, 0);
            }
            final String expiredKey = prefix + ".expired";
            if (preferences.contains(expiredKey)) {
                expired = preferences.getLong(expiredKey, 0);
            }
            final String keepKey = prefix + ".keep";
            if (preferences.contains(keepKey)) {
                keep = preferences.getLong(keepKey, 0);
            }
            final String numFailuresKey = prefix + ".numFailures";
            if (preferences.contains(numFailuresKey)) {
                numFailures = preferences.getInt(numFailuresKey, 0);
            }
            final String signalSampleBytesKey = prefix + ".signalSampleBytes";
            if (preferences.contains(signalSampleBytesKey)) {
                signalSampleBytes = preferences.getLong(signalSampleBytesKey, 0);
            }
        }

        /**
         * The copy keeps expired and keep, so toBuilder().build() reproduces the same timestamps.
         */
        private MetricSessionBuilder(@NonNull MetricSession session) {
            id = session.id;
            ttl = session.ttl;
            expired = session.expired;
            keep = session.keep;
            numFailures = session.numFailures;
            signalSampleBytes = session.signalSampleBytes;
        }

        /* package */
        @NonNull
        MetricSessionBuilder setNumFailures(@Nullable Integer numFailures) {
            this.numFailures = numFailures;
            return this;
        }

        @NonNull
        /* package */ MetricSessionBuilder setExpired(@Nullable Long expired) {
            // Null makes build() recompute the expiry as now plus the ttl; ResetSessionJob uses
            // this when it rotates a session.
            this.expired = expired;
            return this;
        }

        /* package */
        @NonNull
        MetricSessionBuilder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        @Nullable
        public MetricSession build() {
            MetricSession metricSession = null;
            // Example: with the ttl unset and now = 1000, the ttl becomes DAY_IN_MILLIS (86400000)
            // and the expiry 86401000. Defaults are written into the builder fields, so a later
            // build() reuses them.
            if (!TextUtils.isEmpty(id)) {
                if (ttl == null || ttl <= 0) {
                    ttl = DateUtils.DAY_IN_MILLIS;
                }
                if (expired == null) {
                    expired = Clock.now() + ttl;
                }
                if (keep == null) {
                    keep = 0L;
                }
                if (numFailures == null) {
                    numFailures = 0;
                }
                if (signalSampleBytes == null) {
                    signalSampleBytes = 0L;
                }
                metricSession = new MetricSession(id, ttl, expired, keep, numFailures, signalSampleBytes);
            }
            return metricSession;
        }

        @NonNull
        /* package */ MetricSessionBuilder setKeep(@Nullable Long keep) {
            // Absolute time on the Clock.now() scale until which the session counts as kept.
            this.keep = keep;
            return this;
        }

        @NonNull
        /* package */ MetricSessionBuilder setTtl(@Nullable Long ttl) {
            this.ttl = ttl;
            return this;
        }

        /**
         * Signal sample file size in bytes
         *
         * @param signalSampleBytes signal sample file size
         * @return MetricSessionBuilder
         */
        @NonNull
        /* package */ MetricSessionBuilder setSignalSampleBytes(@Nullable Long signalSampleBytes) {
            // Null is stored as 0 by build().
            this.signalSampleBytes = signalSampleBytes;
            return this;
        }

    }

}
