package com.belbelix.sdk.mediation;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

/**
 * The data a client adapter adds to its ad request.
 */
public final class AdRequestData {

    @NonNull
    public final Map<String, String> userProfile;
    /**
     * Null when no size was set.
     */
    @Nullable
    public final BannerSize bannerSize;
    @Nullable
    public final Location location;
    @NonNull
    public final Map<String, String> serverParameters;

    /**
     * The maps are kept as the builder holds them, not copied, so later changes to a passed map
     * show through.
     */
    private AdRequestData(@NonNull Builder builder) {
        this.userProfile = builder.userProfile;
        this.bannerSize = builder.bannerSize;
        this.location = builder.location;
        this.serverParameters = builder.serverParameters;
    }

    public static final class Builder {

        /**
         * Starts as an empty immutable map, so an unset map is never null.
         */
        @NonNull
        private Map<String, String> userProfile = Collections.emptyMap();
        @Nullable
        private BannerSize bannerSize;
        @Nullable
        private Location location;
        @NonNull
        private Map<String, String> serverParameters = Collections.emptyMap();

        @NonNull
        public Builder setUserProfile(@NonNull Map<String, String> userProfile) {
            this.userProfile = userProfile;
            return this;
        }

        @NonNull
        public Builder setBannerSize(@Nullable BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        @NonNull
        public Builder setLocation(@Nullable Location location) {
            this.location = location;
            return this;
        }

        @NonNull
        public Builder setServerParameters(@NonNull Map<String, String> serverParameters) {
            this.serverParameters = serverParameters;
            return this;
        }

        /**
         * Each build takes the builder's current values. Building twice gives two objects that
         * share the same maps.
         */
        @NonNull
        public AdRequestData build() {
            return new AdRequestData(this);
        }
    }
}
