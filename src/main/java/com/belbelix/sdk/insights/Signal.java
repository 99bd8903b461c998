/*
 * Holds one collected value: a key, a value and the time it was taken. Signals are serialized to
 * JSON with the time formatted as a string that includes a zone offset. The builder returns null
 * unless the key is non-empty and both the value and the time are set.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Signal {

    // Helper class to keep strict date format
    private static final class SignalDateFormatter {

        /**
         * SimpleDateFormat is not thread-safe, so each instance holds its own formatter. Locale.US
         * keeps the digits ASCII whatever the device locale.
         */
        @NonNull
        private final DateFormat format =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

        @NonNull
        private String formatDate(final Date datetime) {
            return format.format(datetime);
        }

    }

    @NonNull
    private final SignalDateFormatter dateFormatter = new SignalDateFormatter();

    @NonNull
    /* package */ final String key;
    @NonNull
    private final Object value;
    @NonNull
    private final Date datetime;

    @VisibleForTesting
    /* package */ Signal(@NonNull String key,
                         @NonNull Object value,
                         @NonNull Date datetime) {
        this.key = key;
        this.value = value;
        this.datetime = datetime;
    }

    @NonNull
    private JSONObject putFields(@NonNull final JSONObject json) throws JSONException {

        json.put("key", key);
        // The value is stored as given, so its JSON form depends on its runtime type.
        json.put("value", value);

        final String formattedDate = dateFormatter.formatDate(datetime);
        // A string is used instead of epoch milliseconds so the receiver gets an explicit zone
        // offset.
        json.put("datetime", formattedDate);

        return json;
    }

    @NonNull
    /* package */ JSONObject toJson() throws JSONException {
        return putFields(new JSONObject());
    }

    static class SignalBuilder {

        @Nullable
        private String key;
        @Nullable
        private Object value;
        @Nullable
        private Date datetime;

        @NonNull
        private final SignalDateFormatter formatter = new SignalDateFormatter();

        @NonNull
        /* package */ SignalBuilder setValue(@Nullable Object value) {
            this.value = value;
            return this;
        }

        @NonNull
        /* package */ SignalBuilder setKey(@Nullable String name) {
            this.key = name;
            return this;
        }

        @NonNull
        /* package */ SignalBuilder setDatetime(@Nullable Date datetime) {
            this.datetime = datetime;
            return this;
        }

        @Nullable
        public Signal build() {
            final Signal signal;
            // A signal needs a non-empty key, a non-null value and a time; PeriodicMetricsJob
            // skips any value for which this returns null.
            if (TextUtils.isEmpty(key) || value == null || datetime == null) {
                signal = null;
            } else {
                signal = new Signal(key, value, datetime);
            }
            return signal;
        }

    }

    @Override
    public String toString() {
        // Used in the collection log lines written by PeriodicMetricsJob.
        return "Signal{" +
                "key=" + key +
                ", value='" + value + '\'' +
                ", datetime='" + datetime + '\'' +
                '}';
    }

}
