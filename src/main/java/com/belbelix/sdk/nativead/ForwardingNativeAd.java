/*
 * Wraps a NativeAdImpl and passes every NativeAd call and activity pause/resume signal straight to
 * it. The only added behavior is in destroy: the wrapped ad is destroyed, then removed from the
 * NativeAdSource it came from by its ad unit id. Both collaborators are set at construction and
 * never replaced.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ActivityPausedCallback;
import com.belbelix.sdk.base.ActivityResumedCallback;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

class ForwardingNativeAd implements ActivityPausedCallback, ActivityResumedCallback, NativeAd {

    @NonNull
    private final NativeAdImpl ad;

    @NonNull
    private final NativeAdSource adSource;

    ForwardingNativeAd(@NonNull NativeAdImpl ad,
                       @NonNull NativeAdSource adSource) {
        this.ad = ad;
        this.adSource = adSource;
    }

    @Override
    public void onActivityPaused() {
        ad.onActivityPaused();
    }

    @Override
    public void onActivityResumed() {
        ad.onActivityResumed();
    }

    @Override
    @NonNull
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Override
    @NonNull
    public Context getContext() {
        return ad.getContext();
    }

    @Override
    public void reloadAd() {
        ad.reloadAd();
    }

    @Override
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void renderAdView(@NonNull NativeAdView nativeAdView) {
        ad.renderAdView(nativeAdView);
    }

    @Override
    @Nullable
    public NativeAdView renderAdView() {
        return ad.renderAdView();
    }

    @Override
    public void setCallback(@Nullable NativeAdCallback callback) {
        ad.setCallback(callback);
    }

    @Override
    @Nullable
    public NativeAdCallback getCallback() {
        return ad.getCallback();
    }

    @Override
    @Nullable
    public NativeAdView.Builder getAdViewBuilder() {
        return ad.getAdViewBuilder();
    }

    @Override
    @Nullable
    public NativeAdView.Attributes getAdViewAttributes() {
        return ad.getAdViewAttributes();
    }

    /**
     * Order matters here. The ad is destroyed first and its ad unit id is read afterwards, so
     * getAdUnitId must still answer on a destroyed ad. removeAd receives only that id, not the ad
     * instance.
     */
    @Override
    public void destroy() {
        ad.destroy();
        adSource.removeAd(ad.getAdUnitId());
    }

}
