package com.belbelix.sdk.mediation;

import android.support.annotation.UiThread;

/**
 * An adapter that loads one ad of one ad network.
 */
public interface MediationAdapter {

    @UiThread
    void loadAd();

    /**
     * The only method here not bound to the UI thread.
     */
    void invalidateAd();

    @UiThread
    void onActivityPaused();

    @UiThread
    void onActivityResumed();

    @UiThread
    void onActivityDestroyed();
}
