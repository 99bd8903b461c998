package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A VAST ad ready to play: the picked media and the urls to report to.
 */
public class VastModel {

    /**
     * Changes a field's builder and returns the builder to keep.
     */
    public interface Setter<T> {
        /**
         * Gets the current builder, or a fresh one if there is none, and returns the one to store;
         * returning null removes the media.
         */
        T set(T field);
    }

    @Nullable
    public final VastMediaModel mediaModel;
    @NonNull
    public final List<String> impressionUrls;
    @NonNull
    public final List<String> errorUrls;
    @NonNull
    public final Map<String, List<String>> trackingEvents;
    @Nullable
    public final Vast.Resource icon;
    @Nullable
    public final Vast.Resource companionAd;

    private VastModel(@NonNull final Builder builder) {
        // The media builder is built here, so a builder without a url leaves mediaModel null and
        // hasVideo() false.
        this.mediaModel = builder.mediaModel == null ? null : builder.mediaModel.build();
        // The lists and the map are shared by reference with the builder, and through prepare()
        // with the parsed Vast; they are not copied.
        this.impressionUrls = builder.impressionUrls;
        this.errorUrls = builder.errorUrls;
        this.trackingEvents = builder.trackingEvents;
        this.icon = builder.icon;
        this.companionAd = builder.companionAd;
    }

    public boolean hasVideo() {
        return mediaModel != null;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        @Nullable
        private VastMediaModel.Builder mediaModel;
        @NonNull
        private List<String> impressionUrls = Collections.emptyList();
        @NonNull
        private List<String> errorUrls = Collections.emptyList();
        @NonNull
        private Map<String, List<String>> trackingEvents = Collections.emptyMap();
        @Nullable
        private Vast.Resource icon;
        @Nullable
        private Vast.Resource companionAd;

        public Builder() {
        }

        public Builder(@NonNull final VastModel origin) {
            // Gets a new media builder, so changing it through setVastMediaModel leaves the
            // origin's media as it was.
            this.mediaModel = origin.mediaModel == null ? null : origin.mediaModel.newBuilder();
            this.impressionUrls = origin.impressionUrls;
            this.errorUrls = origin.errorUrls;
            this.trackingEvents = origin.trackingEvents;
            this.icon = origin.icon;
            this.companionAd = origin.companionAd;
        }

        @NonNull
        public Builder setVastMediaModel(@NonNull final Setter<VastMediaModel.Builder> setter) {
            // Starts from an empty media builder when there is none, so the setter can add media
            // to a model without video.
            mediaModel = setter.set(mediaModel == null ? new VastMediaModel.Builder() : mediaModel);
            return this;
        }

        @NonNull
        public VastModel build() {
            return new VastModel(this);
        }
    }

    /**
     * Turns a parsed {@link Vast} into a {@link VastModel}.
     */
    public static final class Processor {

        private Processor() {
        }

        /**
         * A progressive media file is to be downloaded into the cache first (IS_LOADING); a
         * streaming one is played from its url.
         */
        @NonNull
        public static VastModel prepare(@NonNull final Vast vast,
                @NonNull final MediaPicker mediaPicker, @NonNull final IconPicker iconPicker,
                @NonNull final CompanionAdPicker companionAdPicker) {
            final Builder builder = new Builder();
            final Vast.MediaFile mediaFile = mediaPicker.pick(vast.mediaFiles);
            if (mediaFile != null) {
                // Only a delivery of "streaming", in any case, streams; "progressive", any other
                // value or null means downloading first.
                final CacheStatus.Status status = "streaming".equalsIgnoreCase(mediaFile.delivery)
                        ? CacheStatus.Status.STREAMING : CacheStatus.Status.IS_LOADING;
                // A media file without a url still leaves a builder here, but it builds no media
                // model.
                builder.mediaModel = new VastMediaModel.Builder()
                        .setMediaUrl(mediaFile.url)
                        .setCacheStatus(new CacheStatus(status));
            }
            builder.impressionUrls = vast.impressionUrls;
            builder.errorUrls = vast.errorUrls;
            builder.trackingEvents = vast.trackingEvents;
            builder.icon = iconPicker.pick(vast.icons);
            builder.companionAd = companionAdPicker.pick(vast.companions);
            return builder.build();
        }
    }
}
