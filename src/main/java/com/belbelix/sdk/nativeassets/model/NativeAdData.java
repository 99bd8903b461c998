package com.belbelix.sdk.nativeassets.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;

/**
 * Native ad as delivered by the server: its assets and the destination it opens.
 */
public class NativeAdData {

    /**
     * Changes a value (usually a builder) and returns the value to keep.
     */
    public interface Setter<T> {
        /**
         * The returned value replaces the field, so a setter may return a different builder, or
         * null to clear the field.
         */
        T set(T field);
    }

    @NonNull
    public final AdData adData;

    @Nullable
    public final String destinationUrl;

    public NativeAdData(@NonNull final AdData adData, @Nullable final String destinationUrl) {
        this.adData = adData;
        this.destinationUrl = destinationUrl;
    }

    /**
     * Opens the destination url in a browser or the app that handles it.
     */
    public void openDestinationUrl(@NonNull final Context context) {
        // A null or empty url does nothing.
        if (TextUtils.isEmpty(destinationUrl)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl));
        // NEW_TASK is required when the context is not an activity, as with the application
        // context the adapter may hold.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("No activity for " + destinationUrl);
        }
    }

    /**
     * Assets of a native ad.
     */
    public static class AdData {

        @Nullable
        public final String title;
        @Nullable
        public final String text;
        @Nullable
        public final String callToAction;
        @Nullable
        public final Image icon;
        @Nullable
        public final Image image;
        @Nullable
        public final Rating starRating;
        @Nullable
        public final AdChoice adChoice;
        @Nullable
        public final VastTag vastTag;

        /**
         * Nested builders are built here, so each AdData gets its own Image, Rating and AdChoice
         * objects.
         */
        private AdData(@NonNull final Builder builder) {
            this.title = builder.title;
            this.text = builder.text;
            this.callToAction = builder.callToAction;
            this.icon = builder.icon == null ? null : builder.icon.build();
            this.image = builder.image == null ? null : builder.image.build();
            this.starRating = builder.starRating == null ? null : builder.starRating.build();
            this.adChoice = builder.adChoice == null ? null : builder.adChoice.build();
            // Null and empty xml both give a null vastTag, so the two cannot be told apart
            // afterwards.
            this.vastTag = TextUtils.isEmpty(builder.vastXml) ? null : new VastTag(builder.vastXml);
        }

        /**
         * Nested values are copied into fresh builders, so edits do not touch this AdData.
         * Drawables are shared by reference, not copied.
         */
        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * VAST xml of the ad.
         */
        public static class VastTag {

            @NonNull
            public final String xml;

            private VastTag(@NonNull final String xml) {
                this.xml = xml;
            }
        }

        public static class Builder {

            @Nullable
            private String title;
            @Nullable
            private String text;
            @Nullable
            private String callToAction;
            @Nullable
            private Image.Builder icon;
            @Nullable
            private Image.Builder image;
            @Nullable
            private Rating.Builder starRating;
            @Nullable
            private AdChoice.Builder adChoice;
            @Nullable
            private String vastXml;

            public Builder() {
            }

            public Builder(@NonNull final AdData origin) {
                this.title = origin.title;
                this.text = origin.text;
                this.callToAction = origin.callToAction;
                this.icon = origin.icon == null ? null : origin.icon.newBuilder();
                this.image = origin.image == null ? null : origin.image.newBuilder();
                this.starRating = origin.starRating == null ? null : origin.starRating.newBuilder();
                this.adChoice = origin.adChoice == null ? null : origin.adChoice.newBuilder();
                // The xml round-trips, so rebuilding keeps the same vastTag content.
                this.vastXml = origin.vastTag == null ? null : origin.vastTag.xml;
            }

            @NonNull
            public Builder setTitle(@Nullable final String title) {
                this.title = title;
                return this;
            }

            @NonNull
            public Builder setText(@Nullable final String text) {
                this.text = text;
                return this;
            }

            @NonNull
            public Builder setCallToAction(@Nullable final String callToAction) {
                this.callToAction = callToAction;
                return this;
            }

            @NonNull
            public Builder setIcon(@NonNull final Setter<Image.Builder> setter) {
                // The setter receives the existing builder, or a new empty one. An icon that
                // already has a url therefore keeps it when a size and drawable are added.
                icon = setter.set(icon == null ? new Image.Builder() : icon);
                return this;
            }

            @NonNull
            public Builder setImage(@NonNull final Setter<Image.Builder> setter) {
                image = setter.set(image == null ? new Image.Builder() : image);
                return this;
            }

            @NonNull
            public Builder setStarRating(@NonNull final Setter<Rating.Builder> setter) {
                starRating = setter.set(starRating == null ? new Rating.Builder() : starRating);
                return this;
            }

            /**
             * Replaces the whole AdChoice; passing null removes it. The setter overload below
             * edits it in place instead.
             */
            @NonNull
            public Builder setAdChoice(@Nullable final AdChoice.Builder adChoice) {
                this.adChoice = adChoice;
                return this;
            }

            @NonNull
            public Builder setAdChoice(@NonNull final Setter<AdChoice.Builder> setter) {
                adChoice = setter.set(adChoice == null ? new AdChoice.Builder() : adChoice);
                return this;
            }

            @NonNull
            public Builder setVastXml(@Nullable final String vastXml) {
                this.vastXml = vastXml;
                return this;
            }

            @NonNull
            public AdData build() {
                return new AdData(this);
            }
        }

        /**
         * An image asset: its url, size and, once downloaded, its drawable.
         */
        public static class Image {

            @Nullable
            public final String url;
            /**
             * Width and height stay 0 until set; the resource loader takes them from the
             * downloaded bitmap.
             */
            public final int width;
            public final int height;
            /**
             * Null until the image has been downloaded.
             */
            @Nullable
            public final Drawable drawable;

            private Image(@NonNull final Builder builder) {
                this.url = builder.url;
                this.width = builder.width;
                this.height = builder.height;
                this.drawable = builder.drawable;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {

                @Nullable
                private String url;
                private int width;
                private int height;
                @Nullable
                private Drawable drawable;

                public Builder() {
                }

                public Builder(@NonNull final Image origin) {
                    this.url = origin.url;
                    this.width = origin.width;
                    this.height = origin.height;
                    this.drawable = origin.drawable;
                }

                @NonNull
                public Builder setUrl(@Nullable final String url) {
                    this.url = url;
                    return this;
                }

                @NonNull
                public Builder setWidth(final int width) {
                    this.width = width;
                    return this;
                }

                @NonNull
                public Builder setHeight(final int height) {
                    this.height = height;
                    return this;
                }

                @NonNull
                public Builder setDrawable(@Nullable final Drawable drawable) {
                    this.drawable = drawable;
                    return this;
                }

                @NonNull
                public Image build() {
                    return new Image(this);
                }
            }
        }

        /**
         * Star rating.
         */
        public static class Rating {

            /**
             * Defaults to 0.0 when never set; no range is enforced.
             */
            public final double value;

            private Rating(@NonNull final Builder builder) {
                this.value = builder.value;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {

                private double value;

                public Builder() {
                }

                public Builder(@NonNull final Rating origin) {
                    this.value = origin.value;
                }

                @NonNull
                public Builder setValue(final double value) {
                    this.value = value;
                    return this;
                }

                @NonNull
                public Rating build() {
                    return new Rating(this);
                }
            }
        }

        /**
         * AdChoices icon and the url it opens.
         */
        public static class AdChoice {

            @Nullable
            public final Image icon;
            @Nullable
            public final String url;

            private AdChoice(@NonNull final Builder builder) {
                // A null icon builder gives a null icon, the same as when there is no AdChoice
                // icon at all.
                this.icon = builder.icon == null ? null : builder.icon.build();
                this.url = builder.url;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {

                @Nullable
                private Image.Builder icon;
                @Nullable
                private String url;

                public Builder() {
                }

                public Builder(@NonNull final AdChoice origin) {
                    this.icon = origin.icon == null ? null : origin.icon.newBuilder();
                    this.url = origin.url;
                }

                @NonNull
                public Builder setIcon(@NonNull final Setter<Image.Builder> setter) {
                    icon = setter.set(icon == null ? new Image.Builder() : icon);
                    return this;
                }

                @NonNull
                public Builder setUrl(@Nullable final String url) {
                    this.url = url;
                    return this;
                }

                @NonNull
                public AdChoice build() {
                    return new AdChoice(this);
                }
            }
        }
    }
}
