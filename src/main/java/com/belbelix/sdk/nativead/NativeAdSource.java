/*
 * Keeps native ads by id for the shared ad source: puts and removes go through synchronized
 * methods that cast entries to ForwardingNativeAd, and invalidating an entry destroys the ad.
 */
package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.base.AdSource;

/**
 * {@link NativeAd} source implementation. It provides methods for
 * adding, removing and invalidating stored {@link NativeAd}s.
 */
class NativeAdSource extends AdSource {

    @Override
    @Nullable
    protected Ad put(@NonNull Ad ad) {
        // Casts before storing, so an ad that is not a ForwardingNativeAd throws
        // ClassCastException here.
        return putAd((ForwardingNativeAd) ad);
    }

    @Override
    @Nullable
    protected Ad remove(@NonNull String id) {
        return removeAd(id);
    }

    @Nullable
    protected synchronized ForwardingNativeAd putAd(@NonNull final ForwardingNativeAd nativeAd) {
        // Synchronized on this source, as removeAd is, so a put and a remove never run at the same
        // time.
        return (ForwardingNativeAd) super.put(nativeAd);
    }

    @Override
    protected void invalidate(@NonNull Ad ad) {
        // Invalidation destroys the ad itself rather than only dropping the entry.
        destroyAd((NativeAd) ad);
    }

    protected void destroyAd(@NonNull final NativeAd nativeAd) {
        nativeAd.destroy();
    }

    @Nullable
    protected synchronized ForwardingNativeAd removeAd(@NonNull final String id) {
        return (ForwardingNativeAd) super.remove(id);
    }
}
