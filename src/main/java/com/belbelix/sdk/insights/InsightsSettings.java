/*
 * Holds immutable settings for the insights network layer: a loader name, an endpoint URL, a
 * per-request timeout and an optional cache directory. The nested builder fills defaults for a
 * missing name, URL or timeout. equals and hashCode compare all four fields, so two settings built
 * from the same values count as equal.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

/**
 * Wraps settings for Insights
 */
public final class InsightsSettings {

    /**
     * The name of the {@link InsightsSettings}. Used as the loader name
     */
    @NonNull
    final String name;

    /**
     * The endpoint URL used by the insights requests
     */
    @NonNull
    final String endpointUrl;

    /**
     * The timeout for every network request
     */
    final int timeoutMillis;

    /**
     * The Insights cache directory
     */
    @Nullable
    final File cacheDirectory;

    private InsightsSettings(@NonNull String name,
                             @NonNull String endpointUrl,
                             int timeoutMillis,
                             @Nullable File cacheDirectory) {
        this.name = name;
        this.endpointUrl = endpointUrl;
        this.timeoutMillis = timeoutMillis;
        this.cacheDirectory = cacheDirectory;
    }

    @Override
    public boolean equals(@Nullable Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof InsightsSettings)) {
            return false;
        }

        InsightsSettings that = (InsightsSettings) o;

        if (timeoutMillis != that.timeoutMillis) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        if (!endpointUrl.equals(that.endpointUrl)) {
            return false;
        }
        // Null-safe comparison: two settings without a cache directory are equal on this field.
        return cacheDirectory != null ? cacheDirectory.equals(that.cacheDirectory)
                : that.cacheDirectory == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with the usual multiplier of 31, so
        // equal settings always hash alike.
        int result = name.hashCode();
        result = 31 * result + endpointUrl.hashCode();
        result = 31 * result + timeoutMillis;
        result = 31 * result + (cacheDirectory != null ? cacheDirectory.hashCode() : 0);
        return result;
    }

    /**
     * A {@link InsightsSettings} builder class
     */
    public static class InsightsSettingsBuilder {

        /**
         * Null means the value was not set; build supplies defaults for every field except the
         * cache directory.
         */
        @Nullable
        private String name;

        @Nullable
        private String endpointUrl;

        @Nullable
        private Integer timeoutMillis;

        @Nullable
        private File cacheDirectory;

        @NonNull
        public InsightsSettingsBuilder setName(@Nullable String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public InsightsSettingsBuilder setEndpointUrl(@Nullable String endpointUrl) {
            this.endpointUrl = endpointUrl;
            return this;
        }

        @NonNull
        public InsightsSettingsBuilder setTimeoutMillis(@Nullable Integer timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        @NonNull
        public InsightsSettingsBuilder setCacheDirectory(@Nullable File cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        @NonNull
        public InsightsSettings build() {

            // An empty string counts as missing, just like null, for both the name and the URL.
            if (TextUtils.isEmpty(name)) {
                name = "Sample_Insights";
            }
            if (TextUtils.isEmpty(endpointUrl)) {
                endpointUrl = "https://signals.sdk.example/v2/config";
            }
            // Only a missing timeout gets the one-minute default; zero or negative values pass
            // through unchanged.
            if (timeoutMillis == null) {
                timeoutMillis = 60 * 1000;
            }

            return new InsightsSettings(
                    name,
                    endpointUrl,
                    timeoutMillis,
                    cacheDirectory
            );
        }
    }
}
