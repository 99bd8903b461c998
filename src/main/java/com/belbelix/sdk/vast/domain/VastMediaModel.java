package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The media file picked from a VAST ad and where it is played from.
 */
public class VastMediaModel {

    @NonNull
    public final String mediaUrl;

    @NonNull
    public final CacheStatus cacheStatus;

    /**
     * The constructor is private, so a model exists only through Builder.build(), which never
     * passes a null url.
     */
    private VastMediaModel(@NonNull final String mediaUrl, @NonNull final CacheStatus cacheStatus) {
        this.mediaUrl = mediaUrl;
        this.cacheStatus = cacheStatus;
    }

    /**
     * The media still has to be downloaded, so someone must listen for its loading events.
     */
    public boolean isVastEventSubscriberRequired() {
        // Only IS_LOADING needs a subscriber; STREAMING and any other status need none.
        return cacheStatus.status == CacheStatus.Status.IS_LOADING;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        @Nullable
        private String mediaUrl;

        @NonNull
        private CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.STREAMING);

        public Builder() {
        }

        public Builder(@NonNull final VastMediaModel origin) {
            // The fields are copied by reference, so the CacheStatus instance is shared with the
            // origin.
            this.mediaUrl = origin.mediaUrl;
            this.cacheStatus = origin.cacheStatus;
        }

        @NonNull
        public Builder setMediaUrl(@Nullable final String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        @NonNull
        public Builder setCacheStatus(@NonNull final CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        /**
         * @return the model, or null without a media url
         */
        @Nullable
        public VastMediaModel build() {
            // A null url yields no model, and VastModel then reports no video.
            return mediaUrl == null ? null : new VastMediaModel(mediaUrl, cacheStatus);
        }
    }
}
