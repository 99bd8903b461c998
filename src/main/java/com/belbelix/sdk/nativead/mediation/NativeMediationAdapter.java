package com.belbelix.sdk.nativead.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;

/**
 * A mediation adapter whose ad renders into a {@link NativeAdView}.
 */
public interface NativeMediationAdapter extends MediationAdapter {

    /**
     * UI thread only, because it binds views; the checker and options come with each render.
     */
    @UiThread
    void renderAdView(@NonNull NativeAdView nativeAdView, @NonNull VisibilityChecker visibilityChecker,
                      @NonNull ImpressionOptions impressionOptions);

    /**
     * @return one of the unique ids in {@link NativeMediationAdapterRegistry}
     */
    int getUniqueId();

    /**
     * Stops a load in progress and reports it failed.
     */
    void interruptLoadAd();

    void onClose();

    /**
     * Releases the rendered views, keeping the ad.
     */
    void clear();
}
