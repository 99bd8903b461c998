package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

/**
 * Static entry point for native-assets ads. Unlike native ads, each call loads its own ad.
 */
public final class NativeAssetsAdPool {

    private NativeAssetsAdPool() {
    }

    @NonNull
    @UiThread
    public static NativeAssetsAd load(@NonNull Context context,
                                      @NonNull String adUnitId,
                                      @NonNull NativeAssetsConfig.Builder configBuilder,
                                      @NonNull NativeAssetsAdCallback callback) {
        // A null or empty id throws at once, before any ad is built or loaded.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // The config is built here, so later changes to the builder do not reach this ad.
        NativeAssetsAdImpl ad = new NativeAssetsAdImpl(context, adUnitId, configBuilder.build(), callback);
        // Loading starts before returning; results arrive later through the callback.
        ad.loadAd();
        return ad;
    }
}
