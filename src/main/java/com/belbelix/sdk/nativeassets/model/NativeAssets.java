package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The assets of a native-assets ad.
 */
public final class NativeAssets {

    @Nullable
    private final Image icon;
    @Nullable
    private final CharSequence text;
    @Nullable
    private final Rating rating;
    @Nullable
    private final CharSequence callToAction;

    private NativeAssets(@Nullable Image icon, @Nullable CharSequence text, @Nullable Rating rating,
                         @Nullable CharSequence callToAction) {
        this.icon = icon;
        this.text = text;
        this.rating = rating;
        this.callToAction = callToAction;
    }

    @NonNull
    public static NativeAssets from(@NonNull NativeAdData.AdData adData) {
        // An absent icon stays null; a present one gives a new Image built from its width, height
        // and drawable.
        Image icon = adData.icon == null ? null : new Image(adData.icon.width, adData.icon.height, adData.icon.drawable);
        Rating rating = adData.starRating == null ? null : new Rating(adData.starRating.value);
        // Text and call to action are passed on as they are. Any of the four assets may be null.
        return new NativeAssets(icon, adData.text, rating, adData.callToAction);
    }

    @Nullable
    public Image getIcon() {
        return icon;
    }

    @Nullable
    public CharSequence getText() {
        return text;
    }

    @Nullable
    public Rating getRating() {
        return rating;
    }

    @Nullable
    public CharSequence getCallToAction() {
        return callToAction;
    }
}
