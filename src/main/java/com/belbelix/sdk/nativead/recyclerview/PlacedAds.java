package com.belbelix.sdk.nativead.recyclerview;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.belbelix.sdk.nativead.NativeAdImpl;
import com.belbelix.sdk.nativead.StreamAdSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ads placed among the wrapped adapter's rows, keyed by their position in the merged list.
 * Ads stay at their slots; content rows fill the positions around them.
 */
final class PlacedAds {

    @NonNull
    private final StreamAdSource adSource;

    @NonNull
    private final AdPositions adPositions;

    @NonNull
    private final SparseArrayCompat<NativeAdImpl> placedPositions = new SparseArrayCompat<>();

    @NonNull
    private final Map<NativeAdImpl, Long> timedAds = new HashMap<>();

    /**
     * Rows of the wrapped adapter, without ads.
     */
    private int count;

    private int removedCount;

    PlacedAds(@NonNull final StreamAdSource adSource, @NonNull final AdPositions adPositions) {
        this.adSource = adSource;
        this.adPositions = adPositions;
    }

    /**
     * Takes the wrapped adapter's count and drops the ads left past the end of the merged list.
     */
    void updateCount(final int count) {
        this.count = count;
        removedCount = 0;
        // Each ad removed shrinks the total, so the check repeats. With count 5 and ads at 2, 6
        // and 9, the total is 8: ad 9 goes, the total becomes 7, and ad 6 stays.
        while (placedPositions.size() > 0
                && placedPositions.keyAt(placedPositions.size() - 1) >= totalCount()) {
            removeAt(placedPositions.size() - 1);
            ++removedCount;
        }
    }

    int totalCount() {
        // Content rows plus placed ads.
        return count + placedPositions.size();
    }

    @Nullable
    NativeAdImpl getAd(final int position) {
        return placedPositions.get(position);
    }

    boolean isAdPosition(final int position) {
        return placedPositions.indexOfKey(position) >= 0;
    }

    /**
     * Subtracts one for each ad before the position. With ads at 2 and 5, position 6 gives 4.
     */
    int wrappedPosition(final int position) {
        int result = position;
        for (int i = 0; i < placedPositions.size() && placedPositions.keyAt(i) < position; ++i) {
            --result;
        }
        return result;
    }

    /**
     * Adds one for each ad at or before the growing result. With ads at 2 and 5, wrapped 4 gives
     * 6: 4 passes 2 to become 5, then 5 is an ad, giving 6.
     */
    int adjustedPosition(final int wrappedPosition) {
        int result = wrappedPosition;
        for (int i = 0; i < placedPositions.size() && placedPositions.keyAt(i) <= result; ++i) {
            ++result;
        }
        return result;
    }

    /**
     * The ad rows dropped by the last {@link #updateCount(int)}.
     */
    int removedCount() {
        return removedCount;
    }

    /**
     * Fills the free ad slots inside the range from the source, then evicts the oldest ads outside
     * it once there are too many. Each change comes with the notifications that tell it.
     */
    @NonNull
    @UiThread
    List<DiffOperation> getDiffOperations(@NonNull final VisibleRange range) {
        final List<DiffOperation> operations = new ArrayList<>();
        // range.end is included. The total grows by one with each ad placed, so the bound is
        // rechecked every time.
        for (int position = range.start; position <= range.end && position < totalCount(); ++position) {
            // A slot that already holds an ad is skipped.
            if (adPositions.isAdPosition(position) && !isAdPosition(position)) {
                final NativeAdImpl nativeAd = adSource.dequeueAd();
                if (nativeAd == null) {
                    // An empty source ends the pass; later slots wait for the next call.
                    break;
                }
                placedPositions.put(position, nativeAd);
                // Placement time on the monotonic clock, which wall clock changes don't move; the
                // eviction choice reads these times.
                timedAds.put(nativeAd, SystemClock.elapsedRealtime());
                operations.add(new DiffOperation.InsertOperation(position));
                // The ads after it keep their slots, so each one moves back past the row just
                // inserted before it.
                for (int i = placedPositions.indexOfKey(position) + 1; i < placedPositions.size(); ++i) {
                    operations.add(new DiffOperation.RemoveOperation(placedPositions.keyAt(i) + 1));
                    operations.add(new DiffOperation.InsertOperation(placedPositions.keyAt(i)));
                }
            }
        }

        // Ads in the range are kept out before the oldest are chosen.
        for (final NativeAdImpl nativeAd : AdEvictor.selectEvicted(
                VisibleAdFilter.excludeVisibleAds(timedAds, placedPositions, range))) {
            // Walks backwards so removing an entry does not shift the ones still to check. Every
            // slot holding this ad is removed.
            for (int index = placedPositions.size() - 1; index >= 0; --index) {
                if (placedPositions.valueAt(index) == nativeAd) {
                    operations.add(new DiffOperation.RemoveOperation(placedPositions.keyAt(index)));
                    removeAt(index);
                    // The ads after it keep their slots, so each one moves up past the removed row.
                    for (int i = index; i < placedPositions.size(); ++i) {
                        operations.add(new DiffOperation.RemoveOperation(placedPositions.keyAt(i) - 1));
                        operations.add(new DiffOperation.InsertOperation(placedPositions.keyAt(i)));
                    }
                }
            }
        }
        return operations;
    }

    /**
     * Keeps count, so totalCount() falls back to the content rows.
     */
    void clear() {
        placedPositions.clear();
        timedAds.clear();
    }

    private void removeAt(final int index) {
        final NativeAdImpl nativeAd = placedPositions.valueAt(index);
        placedPositions.remove(placedPositions.keyAt(index));
        // The time is dropped only when the ad fills no other slot.
        if (placedPositions.indexOfValue(nativeAd) < 0) {
            timedAds.remove(nativeAd);
        }
    }

    void dump(@NonNull final Printer pw, @NonNull final String prefix) {
        pw.println(prefix + "PlacedAds (count:" + count + ")");
        for (int i = 0; i < placedPositions.size(); ++i) {
            pw.println(prefix + "  " + placedPositions.keyAt(i));
            placedPositions.valueAt(i).dump(pw, prefix + "    ");
        }
    }
}
