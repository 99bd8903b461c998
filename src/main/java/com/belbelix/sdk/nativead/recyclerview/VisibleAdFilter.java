/*
 * Filters an ad-to-timestamp map by dropping every ad whose placed position lies inside a visible
 * range. findVisibleAds scans the position-to-ad sparse array for positions within the inclusive
 * start-to-end bounds, withoutSkippedAds copies the remaining entries into a fresh HashMap, and
 * excludeVisibleAds returns that map as a read-only view. The input map and sparse array are only
 * read.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;

import com.belbelix.sdk.nativead.NativeAdImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class VisibleAdFilter {

    @NonNull
    static Map<NativeAdImpl, Long> excludeVisibleAds(
            @NonNull final Map<NativeAdImpl, Long> nativeAds,
            @NonNull final SparseArrayCompat<NativeAdImpl> placedPositions,
            @NonNull final VisibleRange visibleRange) {

        final Set<NativeAdImpl> visibleAds = findVisibleAds(placedPositions, visibleRange);
        final Map<NativeAdImpl, Long> result = withoutSkippedAds(nativeAds, visibleAds);
        return Collections.unmodifiableMap(result);
    }

    @NonNull
    static HashMap<NativeAdImpl, Long> withoutSkippedAds(
            @NonNull final Map<NativeAdImpl, Long> nativeAds,
            @NonNull final Set<NativeAdImpl> skippedAds) {
        final HashMap<NativeAdImpl, Long> ads = new HashMap<>();
        for (final Map.Entry<NativeAdImpl, Long> ad : nativeAds.entrySet()) {
            // Membership follows the ads' equals and hashCode; surviving entries keep their
            // original timestamps.
            if (!skippedAds.contains(ad.getKey())) {
                ads.put(ad.getKey(), ad.getValue());
            }
        }
        return ads;
    }

    @NonNull
    @VisibleForTesting
    static Set<NativeAdImpl> findVisibleAds(
            @NonNull final SparseArrayCompat<NativeAdImpl> placedPositions,
            @NonNull final VisibleRange visibleRange) {

        final int start = visibleRange.start;
        final int end = visibleRange.end;
        final Set<NativeAdImpl> ads = new HashSet<>();

        for (int i = placedPositions.size() - 1; i >= 0; --i) {
            final int position = placedPositions.keyAt(i);
            final NativeAdImpl nativeAd = placedPositions.valueAt(i);
            // Both bounds are inclusive. For example, a range of 3 to 7 collects ads placed at 3
            // and 7 but not at 8. Null slots are skipped, and an ad placed at two visible
            // positions is collected once.
            if (nativeAd != null && start <= position && position <= end) {
                ads.add(nativeAd);
            }
        }

        return ads;
    }
}
