/*
 * Static entry point that hands out native ads per ad unit id. Every load overload fills missing
 * arguments with null and calls the five-argument form. That form checks the id, then reuses an ad
 * from a shared cache when the validator accepts one, or creates a new ad, wraps it for the cache
 * and stores it. Either way the callback is set and the ad is reloaded before it is returned.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.validators.NativeAdValidator;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

public class NativeAdPool {

    /**
     * One cache for all callers and all ad unit ids.
     */
    @NonNull
    private static final NativeAdSource cache = new NativeAdSource();

    /**
     * No instances; all access goes through the static load methods.
     */
    private NativeAdPool() {
    }

    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId) {

        return load(context, adUnitId, null, null, null);
    }

    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId,
                                @Nullable NativeAdCallback callback) {

        return load(context, adUnitId, null, null, callback);
    }

    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId,
                                @Nullable NativeAdView.Builder adViewBuilder) {

        return load(context, adUnitId, adViewBuilder, null, null);
    }

    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId,
                                @Nullable NativeAdView.Builder adViewBuilder,
                                @Nullable NativeAdCallback callback) {

        return load(context, adUnitId, adViewBuilder, null, callback);
    }

    @SuppressWarnings("unused")
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId,
                                @Nullable NativeAdView.Builder adViewBuilder,
                                @Nullable NativeAdView.Attributes adViewAttributes) {

        return load(context, adUnitId, adViewBuilder, adViewAttributes, null);
    }

    @SuppressWarnings("unused")
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId,
                                @Nullable NativeAdView.Attributes adViewAttributes,
                                @Nullable NativeAdCallback callback) {

        return load(context, adUnitId, null, adViewAttributes, callback);
    }

    @NonNull
    @UiThread
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnitId,
                                @Nullable NativeAdView.Builder adViewBuilder,
                                @Nullable NativeAdView.Attributes adViewAttributes,
                                @Nullable NativeAdCallback callback) {

        // A null or empty id throws IllegalArgumentException before the cache is touched.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // True only when the builder is the very DynamicNativeAdView.BUILDER instance. A null or
        // any other builder, including the feed or grid one, gives false.
        boolean canPlayVideo = adViewBuilder == DynamicNativeAdView.BUILDER;
        // The cache is shared by every caller. A cached ad for this unit id is reused, and the
        // supplied builder and attributes only reach the validator.
        ForwardingNativeAd nativeAd = (ForwardingNativeAd) cache.get(adUnitId, new NativeAdValidator(context, adViewBuilder, adViewAttributes));
        // A miss builds a new ad with a standalone visibility checker and stores it, so a later
        // load with this id can find it.
        if (nativeAd == null) {
            NativeAdImpl nativeAdImpl = new NativeAdImpl(context, adUnitId, adViewBuilder, adViewAttributes,
                    new StandaloneVisibilityChecker(), null, canPlayVideo);
            nativeAd = new ForwardingNativeAd(nativeAdImpl, cache);
            cache.putAd(nativeAd);
        }

        // The callback is applied to a reused ad too, so the latest caller's callback is the one
        // passed to it.
        nativeAd.setCallback(callback);
        // reloadAd runs on every call, whether the ad came from the cache or was just created.
        nativeAd.reloadAd();

        return nativeAd;
    }
}
