package com.belbelix.sdk.nativead.listeners;

import android.support.annotation.Keep;

/**
 * The {@link NativeAdCallback} for ads shown in a stream.
 */
@Keep
public interface StreamNativeAdCallback extends NativeAdCallback {

    /**
     * Called when a ad failed to load from the list.
     */
    void onStreamAdLoadFailed();
}
