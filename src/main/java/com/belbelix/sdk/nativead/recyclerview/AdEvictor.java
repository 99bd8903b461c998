/*
 * Picks which cached native ads to drop once their count passes a limit scaled to the maximum heap
 * size. selectEvicted works out how many ads are over the limit, asks sortByTimestamp for
 * immutable TimedEntry copies ordered by ascending timestamp, and takes entries from the front
 * until the excess is covered. The only shared state is the limit, computed once when the class
 * loads, so calls are independent of each other and leave the caller's map unchanged.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativead.NativeAdImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AdEvictor {

    @NonNull
    private static final Comparator<Map.Entry<NativeAdImpl, Long>> TIMESTAMP_ORDER =
            new Comparator<Map.Entry<NativeAdImpl, Long>>() {

                @Override
                public int compare(final Map.Entry<NativeAdImpl, Long> lhs,
                                   final Map.Entry<NativeAdImpl, Long> rhs) {
                    // Unboxes both timestamps and compares them numerically, so the smallest value
                    // sorts first; Collections.sort is stable, so equal timestamps keep the map's
                    // iteration order.
                    return lhs.getValue() < rhs.getValue() ? -1 : lhs.getValue() > rhs.getValue() ? 1 : 0;
                }
            };

    /**
     * Limits the cached ads to one per 6 MiB of the maximum heap memory,
     * but no fewer than 5 and no more than 50.
     */
    private static final int MAX_CACHED_ADS = (int) Math.min(
            50,
            Math.max(5, Math.round(Runtime.getRuntime().maxMemory() / (6 * 1024 * 1024.0)))
    );

    /**
     * Returns the ads to evict, oldest first, or an empty set when the map is within the limit.
     */
    @NonNull
    static Set<NativeAdImpl> selectEvicted(@NonNull final Map<NativeAdImpl, Long> timedAds) {
        // Worked example: with a 256 MiB heap the limit is round(256 / 6) = 43, so a map of 50 ads
        // gives evictCount 7. A 512 MiB heap rounds to 85 and is capped at 50, and a 16 MiB heap
        // rounds to 3 and is raised to 5.
        final int evictCount = timedAds.size() - MAX_CACHED_ADS;
        if (evictCount <= 0) {
            return Collections.emptySet();
        }

        // The sorted list is a fresh copy, so removing from it below never touches the caller's
        // map.
        final List<Map.Entry<NativeAdImpl, Long>> sortedAds = sortByTimestamp(timedAds);
        final Set<NativeAdImpl> evictedAds = new LinkedHashSet<>();
        // Entries are removed oldest first until evictCount of them are taken.
        do {
            // remove(0) takes the current oldest entry, and the LinkedHashSet keeps that
            // oldest-first order for whoever iterates the result.
            evictedAds.add(sortedAds.remove(0).getKey());
        } while (evictedAds.size() < evictCount);
        // Read-only view, so callers cannot add to or remove from the selection.
        return Collections.unmodifiableSet(evictedAds);
    }

    /**
     * Copies each entry into a TimedEntry before sorting, so the sorted list holds its own key and
     * timestamp values instead of entry views that belong to the map's entry set. The list is
     * returned mutable because selectEvicted consumes it from the front.
     */
    @NonNull
    static List<Map.Entry<NativeAdImpl, Long>> sortByTimestamp(
            @NonNull final Map<NativeAdImpl, Long> ads) {

        final List<Map.Entry<NativeAdImpl, Long>> possibleAdsToEvict =
                new ArrayList<>(ads.size());

        for (final Map.Entry<NativeAdImpl, Long> adEntry : ads.entrySet()) {
            possibleAdsToEvict.add(new TimedEntry(adEntry));
        }

        Collections.sort(possibleAdsToEvict, TIMESTAMP_ORDER);
        return possibleAdsToEvict;
    }

    /**
     * Immutable snapshot of one map entry; setValue always throws. It does not override equals or
     * hashCode, so two snapshots are equal only when they are the same object.
     */
    private static class TimedEntry implements Map.Entry<NativeAdImpl, Long> {

        @Nullable
        private final NativeAdImpl ad;

        @Nullable
        private final Long timestamp;

        private TimedEntry(@NonNull final Map.Entry<NativeAdImpl, Long> source) {
            this.ad = source.getKey();
            this.timestamp = source.getValue();
        }

        @Nullable
        @Override
        public final NativeAdImpl getKey() {
            return ad;
        }

        @Nullable
        @Override
        public final Long getValue() {
            return timestamp;
        }

        @Override
        public final Long setValue(@Nullable final Long object) {
            throw new UnsupportedOperationException();
        }
    }
}
