package com.belbelix.sdk.nativeassets.listeners;

import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

/**
 * Receives the events of a {@link NativeAssetsAd}, on the main thread.
 */
public interface NativeAssetsAdCallback {

    /**
     * Sent only when an adapter has loaded. The assets are built from that adapter's ad data.
     */
    void onAdLoaded(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull NativeAssets nativeAssets);

    void onAdFailed(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull ResponseStatus responseStatus);

    void onAdOpened(@NonNull NativeAssetsAd nativeAssetsAd);

    void onAdClicked(@NonNull NativeAssetsAd nativeAssetsAd);
}
