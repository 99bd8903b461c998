/*
 * Pairs core native-ad data with an optional VAST tag (raw XML plus a parsed VastModel) and offers
 * builders for deriving modified copies. AdData.Builder forwards asset setters to the core
 * NativeAdData.AdData.Builder and keeps a separate VastTag.Builder. Its build() first builds the
 * core data, then copies the core's VAST XML into the tag builder, then builds the tag.
 * newBuilder() on either class seeds a builder from an existing instance, so changes go through
 * builder-then-build. The tag comes out null whenever it would carry neither a model nor XML.
 */
package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

/**
 * Encapsulates {@link NativeAdData} and all SDK specific parameters.
 */
public class AdData {

    /**
     * Original {@link NativeAdData.AdData}
     */
    @NonNull
    public final NativeAdData.AdData coreAdData;

    /**
     * Creative Assets in Vast format
     */
    @Nullable
    public final VastTag vastTag;

    /**
     * Private, so instances come only from Builder.build(), which decides whether vastTag is null.
     */
    private AdData(@NonNull final NativeAdData.AdData adData, @Nullable final VastTag vastTag) {
        this.coreAdData = adData;
        this.vastTag = vastTag;
    }

    /**
     * Retrieves the media model included in the vast model.
     *
     * @return media model or null
     */
    @Nullable
    public VastMediaModel getMediaModel() {
        // Goes through the deprecated accessor, so a missing tag and a tag without a parsed model
        // both give null.
        VastModel vastModel = getVastModel();

        return vastModel != null ? vastModel.mediaModel : null;
    }

    /**
     * Retrieves the vast model, if exist.
     *
     * @return {@link VastModel} or null
     * @deprecated use {@link AdData#vastTag} 's vast model.
     */
    @Nullable
    @Deprecated
    public VastModel getVastModel() {
        return vastTag != null ? vastTag.vast : null;
    }

    /**
     * Provides a way to create modified instances of {@link AdData}
     *
     * @return {@link AdData.Builder} prefilled with the data of this object
     */
    @NonNull
    public Builder newBuilder() {
        // build() on the returned builder yields a new AdData; this instance keeps its final field
        // references.
        return new Builder(this);
    }

    /**
     * Encapsulates vast xml string and corresponding {@link VastModel}
     */
    public static class VastTag implements com.belbelix.sdk.nativeassets.model.VastTag {

        /**
         * Either field may be null on its own, but build() never creates a tag with no model and a
         * null or empty xml.
         */
        @Nullable
        public final String xml;

        @Nullable
        public final VastModel vast;

        private VastTag(@Nullable final String xml, @Nullable final VastModel vast) {
            this.xml = xml;
            this.vast = vast;
        }

        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        @Nullable
        @Override
        public String getXml() {
            return xml;
        }

        public static class Builder {

            @Nullable
            private String xml;

            @Nullable
            private VastModel.Builder vastBuilder;

            public Builder() {
            }

            /**
             * Seeds the model builder from origin.vast, so a later setVast(setter) edits that
             * model instead of starting from an empty one.
             */
            public Builder(@NonNull final VastTag origin) {
                this.xml = origin.xml;
                this.vastBuilder = origin.vast == null ? null : origin.vast.newBuilder();
            }

            @NonNull
            public Builder setXml(@Nullable final String xml) {
                this.xml = xml;
                return this;
            }

            @NonNull
            public Builder setVast(@Nullable final VastModel vast) {
                // Passing null drops any model, so build() then depends on xml alone.
                vastBuilder = vast == null ? null : vast.newBuilder();
                return this;
            }

            @NonNull
            public Builder setVast(@NonNull final VastModel.Setter<VastModel.Builder> setter) {
                // Lazily creates an empty model builder so the setter always receives a non-null
                // builder; the setter's return value replaces the stored builder.
                if (vastBuilder == null) {
                    vastBuilder = new VastModel.Builder();
                }
                vastBuilder = setter.set(vastBuilder);
                return this;
            }

            @Nullable
            public VastTag build() {
                // For example, new Builder().build() gives null, while setXml("<VAST/>") alone
                // gives a tag whose vast is null.
                if (vastBuilder != null || !TextUtils.isEmpty(xml)) {
                    return new VastTag(xml, vastBuilder == null ? null : vastBuilder.build());
                }
                return null;
            }
        }
    }

    /**
     * Builder to create an {@link AdData} instance.
     */
    public static class Builder {

        @NonNull
        private final NativeAdData.AdData.Builder coreBuilder;

        /**
         * Every constructor creates one, and setVastTag stores whatever the setter returns.
         */
        @NonNull
        private VastTag.Builder vastTagBuilder;

        public Builder() {
            this.coreBuilder = new NativeAdData.AdData.Builder();
            this.vastTagBuilder = new VastTag.Builder();
        }

        public Builder(@NonNull final AdData origin) {
            this.coreBuilder = origin.coreAdData.newBuilder();
            // An origin with no tag starts from an empty tag builder.
            this.vastTagBuilder = origin.vastTag == null ?
                    new VastTag.Builder() : origin.vastTag.newBuilder();
        }

        /**
         * Starts with no VAST model; any XML comes from the core data at build().
         */
        public Builder(@NonNull final NativeAdData.AdData origin) {
            this.coreBuilder = origin.newBuilder();
            this.vastTagBuilder = new VastTag.Builder();
        }

        @NonNull
        public Builder setImage(
                @NonNull final NativeAdData.Setter<NativeAdData.AdData.Image.Builder> setter) {
            coreBuilder.setImage(setter);
            return this;
        }

        @NonNull
        public Builder setIcon(
                @NonNull final NativeAdData.Setter<NativeAdData.AdData.Image.Builder> setter) {
            coreBuilder.setIcon(setter);
            return this;
        }

        @NonNull
        public Builder setVastTag(@NonNull final NativeAdData.Setter<VastTag.Builder> setter) {
            // The setter must return a non-null builder, because build() uses it without a null
            // check.
            vastTagBuilder = setter.set(vastTagBuilder);
            return this;
        }

        @NonNull
        public Builder setText(@Nullable final String text) {
            coreBuilder.setText(text);
            return this;
        }

        @NonNull
        public Builder setTitle(@Nullable final String title) {
            coreBuilder.setTitle(title);
            return this;
        }

        @NonNull
        public Builder setCallToAction(@Nullable final String callToAction) {
            coreBuilder.setCallToAction(callToAction);
            return this;
        }

        @NonNull
        public Builder setStarRating(
                @NonNull final NativeAdData.Setter<NativeAdData.AdData.Rating.Builder> setter) {
            coreBuilder.setStarRating(setter);
            return this;
        }

        @NonNull
        public Builder setAdChoice(
                @Nullable final NativeAdData.AdData.AdChoice.Builder adChoiceBuilder) {
            coreBuilder.setAdChoice(adChoiceBuilder);
            return this;
        }

        @NonNull
        public Builder setAdChoice(
                @NonNull final NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder> setter) {
            coreBuilder.setAdChoice(setter);
            return this;
        }

        @NonNull
        public AdData build() {
            final NativeAdData.AdData coreAdData = coreBuilder.build();
            // XML carried by the core data overrides any XML set through setVastTag; when the core
            // has no tag, the tag builder's own XML is kept.
            if (coreAdData.vastTag != null) {
                vastTagBuilder.setXml(coreAdData.vastTag.xml);
            }
            // vastTag ends up null if neither XML nor a model was supplied.
            return new AdData(coreAdData, vastTagBuilder.build());
        }
    }
}
