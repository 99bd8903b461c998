package com.belbelix.sdk.nativead.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.NativeAd;

/**
 * The callback that receives the events of a {@link NativeAd}.
 */
@Keep
public interface NativeAdCallback {

    /**
     * Called when a ad has been successfully loaded and filled.
     *
     * @param nativeAd the {@link NativeAd} that was loaded
     */
    void onAdLoaded(@NonNull NativeAd nativeAd);

    /**
     * Called when a ad request failed.
     *
     * @param nativeAd the native ad that failed to load
     * @param status   the {@link ResponseStatus} containing info about the failure
     */
    void onAdFailed(@NonNull NativeAd nativeAd, @NonNull ResponseStatus status);

    /**
     * Called when an open event has occurred on ad.
     *
     * @param nativeAd the {@link NativeAd} that should be presented
     */
    void onAdOpened(@NonNull NativeAd nativeAd);

    /**
     * Called when a click event has occurred on ad.
     *
     * @param nativeAd the {@link NativeAd} being clicked
     */
    void onAdClicked(@NonNull NativeAd nativeAd);

    /**
     * Called when the ad media video has completed.
     *
     * @param nativeAd the {@link NativeAd} that completed media
     */
    void onAdCompleted(@NonNull NativeAd nativeAd);

    /**
     * Called when a close event has occurred on ad.
     *
     * @param nativeAd the {@link NativeAd} being closed
     */
    void onAdClosed(@NonNull NativeAd nativeAd);
}
