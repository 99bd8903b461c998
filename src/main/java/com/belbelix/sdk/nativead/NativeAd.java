package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

/**
 * A native ad: loaded by {@link NativeAdPool}, rendered into a {@link NativeAdView}.
 */
public interface NativeAd extends Ad {

    @NonNull
    @Override
    String getAdUnitId();

    @NonNull
    Context getContext();

    void reloadAd();

    boolean isReady();

    /**
     * UI thread only, because it binds views; the caller supplies the view.
     */
    @UiThread
    void renderAdView(@NonNull NativeAdView nativeAdView);

    /**
     * Creates the view itself and may return null, so callers check before adding it.
     */
    @Nullable
    @UiThread
    NativeAdView renderAdView();

    void setCallback(@Nullable NativeAdCallback callback);

    @Nullable
    NativeAdCallback getCallback();

    @Nullable
    NativeAdView.Builder getAdViewBuilder();

    @Nullable
    NativeAdView.Attributes getAdViewAttributes();

    @Override
    void destroy();
}
