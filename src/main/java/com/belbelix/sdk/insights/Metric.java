/*
 * Models one collectable metric: a key, a state (enabled, disabled or lacking permissions) and an
 * optional MetricInterval holding a repeat length plus the absolute time of the next run.
 * MetricBuilder can be filled from SharedPreferences under a key prefix, from a JSON object, or
 * from an existing Metric, and build() returns null when the key or state is missing.
 * saveToPreferences writes under the same prefix the preferences constructor reads, so a save
 * followed by a load returns the same metric. collectMetric runs the key-specific collector picked
 * by MetricInvocationFactory.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class Metric {

    /* package */ static class MetricInterval {

        /* package */ final long interval;

        /**
         * When next execution will happen in milliseconds
         */
        @VisibleForTesting
        /* package */ final long elapsed;

        /**
         * Both values share the time scale of Clock.now(); elapsed is an absolute time, not a
         * duration.
         */
        @VisibleForTesting
        /* package */ MetricInterval(long interval,
                                     long elapsed) {
            this.interval = interval;
            this.elapsed = elapsed;
        }

        /**
         * Only the interval length goes into JSON. The JSON builder constructor reads only that
         * length, so a metric rebuilt from JSON gets a freshly computed next-run time.
         */
        @NonNull
        private JSONObject putInterval(@NonNull final JSONObject json) throws JSONException {
            json.put("interval", interval);
            return json;
        }

        /**
         * With the prefix "m.interval", the values are stored under "m.interval.interval" and
         * "m.interval.elapsed".
         */
        private void saveToPreferences(@NonNull SharedPreferences.Editor editor,
                                       @NonNull String prefix) {

            editor.putLong(prefix + ".interval", interval);
            editor.putLong(prefix + ".elapsed", elapsed);

        }

        /* package */ static void addPreferenceKeys(@NonNull String prefix,
                                                    @NonNull List<String> keys) {

            // These names must match saveToPreferences and the preferences builder constructor;
            // Metric.saveToPreferences uses this list to delete a stale interval.
            keys.add(prefix + ".interval");
            keys.add(prefix + ".elapsed");

        }


        /* package */ boolean isElapsed() {
            // Due once the scheduled time is reached; equality counts as due.
            return elapsed <= Clock.now();
        }

        /* package */ long getRemainingInterval() {
            // Never negative: with elapsed = now + 5000 it returns 5000, and with any past time it
            // returns 0.
            return isElapsed() ? 0 : elapsed - Clock.now();
        }

        @NonNull
        /* package */ MetricIntervalBuilder toBuilder() {
            return new MetricIntervalBuilder(this);
        }

        /* package */
        static final class MetricIntervalBuilder {

            /**
             * Boxed so that null marks a value that was never stored, which build() treats
             * differently from a stored 0.
             */
            @Nullable
            private Long interval;
            @Nullable
            private Long elapsed;

            private MetricIntervalBuilder(@NonNull SharedPreferences preferences,
                                          @NonNull String prefix) {

                final String intervalKey = prefix + ".interval";
                // The contains check keeps a missing key as null instead of 0. A missing elapsed
                // lets build() schedule the next run from the current time.
                if (preferences.contains(intervalKey)) {
                    interval = preferences.getLong(intervalKey, 0);
                }
                final String elapsedKey = prefix + ".elapsed";
                if (preferences.contains(elapsedKey)) {
                    elapsed = preferences.getLong(elapsedKey, 0);
                }
            }

            private MetricIntervalBuilder(@NonNull MetricInterval metricInterval) {
                interval = metricInterval.interval;
                elapsed = metricInterval.elapsed;
            }

            /**
             * elapsed is left null, so build() always schedules a JSON-sourced interval at now +
             * interval. An interval of -1, or a value that cannot be read as a number, is treated
             * as absent.
             */
            private MetricIntervalBuilder(@NonNull final JSONObject json) {
                final long interval = json.optLong("interval", -1);
                if (interval != -1) {
                    this.interval = json.optLong("interval");
                }
            }

            @Nullable
            private MetricInterval build() {
                MetricInterval metricInterval = null;

                // A missing or non-positive interval yields null, meaning no schedule. Example:
                // interval 60000, elapsed null and now 1000 gives elapsed 61000. The computed
                // value is kept in the builder, so a second build() returns the same time.
                if (interval != null && interval > 0) {

                    if (elapsed == null) {
                        elapsed = Clock.now() + interval;
                    }
                    metricInterval = new MetricInterval(interval, elapsed);

                }

                return metricInterval;
            }

            /**
             * Set when next execute should happen.
             *
             * @param elapsed firing time in milliseconds.
             * @return MetricIntervalBuilder
             */
            @NonNull
            /* package */ MetricIntervalBuilder setElapsed(@Nullable Long elapsed) {
                // Passing null makes the next build() reschedule at Clock.now() + interval;
                // PeriodicMetricsJob relies on this after each collection.
                this.elapsed = elapsed;
                return this;
            }

        }

    }

    @NonNull
    /* package */ final String key;
    @NonNull
    /* package */ final MetricState state;
    /**
     * Null means the metric has no schedule, so PeriodicMetricsJob never collects it.
     */
    @Nullable
    /* package */ final MetricInterval interval;

    @VisibleForTesting
    /* package */ Metric(@NonNull String key,
                         @NonNull MetricState state,
                         @Nullable MetricInterval interval) {
        this.key = key;
        this.state = state;
        this.interval = interval;
    }

    @NonNull
    private JSONObject putFields(@NonNull final JSONObject json) throws JSONException {

        json.put("key", key);
        json.put("state", state.name());

        if (interval != null) {
            interval.putInterval(json);
        }

        return json;
    }

    /**
     * Runs the metric collection for this key.
     *
     * @param context context used for the collection
     * @return MetricResult when collection completes
     */
    @NonNull
    @WorkerThread
    /* package */ MetricResult collectMetric(@NonNull final Context context) {
        // Runs on a worker thread because the collector chosen by key may block while gathering
        // values.
        return MetricInvocationFactory.create(key).execute(context, key);
    }

    /* package */
    @VisibleForTesting
    enum MetricState {
        ENABLED, DISABLED, NO_PERMISSIONS;

        /**
         * Matches enum names ignoring case, so "enabled" gives ENABLED. Null, empty or unknown
         * text gives null, which makes MetricBuilder.build() return null.
         */
        @Nullable
        static MetricState parse(@Nullable String name) {
            MetricState st = null;
            if (!TextUtils.isEmpty(name)) {
                for (final MetricState state : MetricState.values()) {
                    if (state.name().equalsIgnoreCase(name)) {
                        st = state;
                        break;
                    }
                }
            }
            return st;
        }
    }

    /* package */ void saveToPreferences(@NonNull SharedPreferences.Editor editor,
                                         @NonNull String prefix) {

        editor.putString(prefix + ".key", key);
        editor.putString(prefix + ".state", state.name());
        // Without an interval, any interval keys left from an earlier save are removed, so a later
        // load cannot bring back an old schedule.
        if (interval != null) {
            interval.saveToPreferences(editor, prefix + ".interval");
        } else {

            final List<String> keys = new ArrayList<>();
            MetricInterval.addPreferenceKeys(prefix + ".interval", keys);
            for (final String key : keys) {
                editor.remove(key);
            }
        }

    }

    /* package */ boolean isEnabled() {
        return state == MetricState.ENABLED;
    }

    @NonNull
    /* package */ MetricBuilder toBuilder() {
        return new MetricBuilder(this);
    }

    @NonNull
    /* package */ JSONObject toJson() throws JSONException {
        return putFields(new JSONObject());
    }

    /* package */ static class MetricBuilder {

        @Nullable
        private final String key;
        @Nullable
        private MetricState state;
        @Nullable
        private MetricInterval.MetricIntervalBuilder interval;

        /* package */ MetricBuilder(@NonNull SharedPreferences preferences,
                                    @NonNull String prefix) {

            // An interval builder is always created here. When no interval keys exist, its build()
            // returns null and the metric ends up without a schedule.
            key = preferences.getString(prefix + ".key", null);
            state = MetricState.parse(preferences.getString(prefix + ".state", null));
            interval = new MetricInterval.MetricIntervalBuilder(preferences, prefix + ".interval");
        }

        private MetricBuilder(@NonNull Metric metric) {
            key = metric.key;
            state = metric.state;
            // Copying through toBuilder keeps the stored next-run time unless the caller overrides
            // it.
            interval = metric.interval == null ? null : metric.interval.toBuilder();
        }

        /* package */ MetricBuilder(@NonNull final JSONObject json) {
            key = json.optString("key", null);
            state = MetricState.parse(json.optString("state", null));

            // The JSON constructor never sets elapsed, so every JSON-built interval starts its
            // schedule at build time.
            interval = new MetricInterval.MetricIntervalBuilder(json);
        }

        /* package */
        @NonNull
        MetricBuilder setIntervalBuilder(@Nullable MetricInterval.MetricIntervalBuilder interval) {
            // Null removes the interval, so the built metric has no schedule.
            this.interval = interval;
            return this;
        }

        /**
         * @param interval MetricInterval[Immutable] set Metric interval
         * @return MetricBuilder[Mutable]
         */
        @NonNull
        /* package */ MetricBuilder setInterval(@Nullable MetricInterval interval) {
            // Converts the immutable interval back into a builder so build() can fill in a missing
            // next-run time.
            this.interval = interval == null ? null : interval.toBuilder();
            return this;
        }

        @NonNull
        /* package */ MetricBuilder setState(@Nullable MetricState state) {
            this.state = state;
            return this;
        }

        @Nullable
        public Metric build() {
            final Metric metric;
            // A metric needs a non-empty key and a parsed state. Callers such as
            // PeriodicMetricsJob fall back to the previous metric when this returns null.
            if (TextUtils.isEmpty(key) || state == null) {
                metric = null;
            } else {
                metric = new Metric(key, state, interval != null ? interval.build() : null);
            }
            return metric;
        }

    }

}
