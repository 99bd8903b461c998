/*
 * Holds one layout of a mixed list: itemCount content items, ads placed at list positions with the
 * time each was placed, and the target positions where the translator wants an ad but none is
 * placed yet. Target positions are computed only in Builder.build. A builder made by toBuilder
 * clones the placed-ad array, so edits to the copy leave the original layout as it was. clear is
 * the only method here that mutates a built instance.
 */
package com.belbelix.sdk.nativead;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Printer;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

class StreamAdPositions {

    @VisibleForTesting
    static class TimedNativeAd {

        /**
         * Taken from SystemClock.elapsedRealtime, which is monotonic since boot; the placement
         * compares these values to find the oldest ads.
         */
        final long timestamp;

        @NonNull
        final NativeAdImpl nativeAd;

        TimedNativeAd(@NonNull NativeAdImpl nativeAd) {
            this(nativeAd, SystemClock.elapsedRealtime());
        }

        @VisibleForTesting
        TimedNativeAd(@NonNull NativeAdImpl nativeAd, long timestamp) {
            this.nativeAd = nativeAd;
            this.timestamp = timestamp;
        }
    }

    private final int itemCount;

    @Nullable
    private final StreamAdPositionTranslator translator;

    @NonNull
    private final SparseArrayCompat<TimedNativeAd> placedAds;

    @NonNull
    private final SparseBooleanArray targetPositions;

    @VisibleForTesting
    StreamAdPositions(int count, @Nullable StreamAdPositionTranslator positionTranslator,
                      @NonNull SparseArrayCompat<TimedNativeAd> placedPositions,
                      @NonNull SparseBooleanArray targetPositions) {
        itemCount = count;
        placedAds = placedPositions;
        translator = positionTranslator;
        this.targetPositions = targetPositions;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    void clear(@Nullable StreamAdPlacement.DataSourceCallback dataSourceCallback) {
        // Notifies each placed ad before emptying both arrays; itemCount and translator are left
        // unchanged.
        for (int i = placedAds.size() - 1; i >= 0; --i) {
            TimedNativeAd timedNativeAd = placedAds.valueAt(i);
            if (timedNativeAd != null) {
                timedNativeAd.nativeAd.onActivityDestroyed();
            }
        }
        placedAds.clear();
        targetPositions.clear();
    }

    boolean isTargetPosition(int position) {
        // A position never computed as a target reads as false.
        return targetPositions.get(position);
    }

    int nextTargetPosition(int position) {
        // smallest active target position after the given one, or -1 if none
        if (targetPositions.size() <= 0) {
            return -1;
        }

        int nextPosition = -1;
        // Scans every entry and keeps the smallest key above position, so the cost grows with the
        // number of targets.
        for (int i = 0; i < targetPositions.size(); ++i) {
            int key = targetPositions.keyAt(i);
            if (targetPositions.valueAt(i) && key > position) {
                if (nextPosition >= 0) {
                    nextPosition = Math.min(nextPosition, key);
                } else {
                    nextPosition = key;
                }
            }
        }
        return nextPosition;
    }

    @Nullable
    NativeAdImpl getPlacedAd(int position) {
        TimedNativeAd timedNativeAd = placedAds.get(position);
        return timedNativeAd == null ? null : timedNativeAd.nativeAd;
    }

    boolean isPlaced(int position) {
        return placedAds.indexOfKey(position) >= 0;
    }

    /**
     * Counts ads placed at indices below length; toOriginalPosition uses it to map a list position
     * back to a content index.
     */
    private int countPlacedBefore(int length) {
        int count = 0;
        // Probes every index below length one at a time, so the cost of toOriginalPosition grows
        // with the position.
        for (int i = 0; i < length; ++i) {
            if (isPlaced(i)) {
                ++count;
            }
        }
        return count;
    }

    int getTotalCount() {
        // Content items plus placed ads; 10 items and 2 ads give 12 list positions.
        return itemCount + placedAds.size();
    }

    int toOriginalPosition(int position) {
        // Result is clamped to 0..itemCount-1; with itemCount 0 the result is 0. Positions 0..4 with
        // an ad at 2 map position 4 to index 3.
        return Math.max(0, Math.min(itemCount - 1, position - countPlacedBefore(position)));
    }

    @NonNull
    SparseArrayCompat<TimedNativeAd> getPlacedAds() {
        // Returns the live array rather than a copy, so any change to it alters this layout.
        return placedAds;
    }

    void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "StreamAdPositions"
            + " (count:" + itemCount + ")"
            + " {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        // Only entries whose value is true are printed as targets.
        ArrayList<Integer> list = new ArrayList<>();
        if (targetPositions.size() > 0) {
            for (int i = 0; i < targetPositions.size(); ++i) {
                int key = targetPositions.keyAt(i);
                if (targetPositions.valueAt(i)) {
                    list.add(key);
                }
            }
        }
        pw.println(prefix + "  targetPositions: [" + TextUtils.join(",", list) + "]");

        pw.println(prefix + "  placedPositions (count:" + placedAds.size() + "):");
        if (placedAds.size() > 0) {
            for (int i = 0; i < placedAds.size(); ++i) {
                TimedNativeAd timedNativeAd = placedAds.valueAt(i);
                if (timedNativeAd != null) {
                    pw.println(prefix + "    " + placedAds.keyAt(i));
                    timedNativeAd.nativeAd.dump(pw, "    " + prefix);
                }
            }
        }
    }

    static class Builder {

        /**
         * A null count means unset; build then turns it into 0.
         */
        @Nullable
        private Integer count;

        @Nullable
        private StreamAdPositionTranslator translator;

        @Nullable
        private SparseArrayCompat<TimedNativeAd> placedAds;

        Builder() {
        }

        private Builder(@NonNull StreamAdPositions origin) {
            count = origin.itemCount;
            translator = origin.translator;
            // Cloned so that putAd and removeAd on the builder never touch the origin's array.
            placedAds = origin.placedAds.clone();
        }

        @NonNull
        Builder setCount(@Nullable Integer count) {
            this.count = count;
            return this;
        }

        @NonNull
        Builder setTranslator(@Nullable StreamAdPositionTranslator translator) {
            this.translator = translator;
            return this;
        }

        @NonNull
        Builder putAd(int position, @NonNull NativeAdImpl nativeAd) {
            if (placedAds == null) {
                placedAds = new SparseArrayCompat<>();
            }
            // Overwrites any ad already stored at that position, and stamps it with the current
            // time.
            placedAds.put(position, new TimedNativeAd(nativeAd));
            return this;
        }

        @NonNull
        Builder removeAd(@NonNull NativeAdImpl nativeAd, boolean destroyed) {
            // Matches by id, so every position holding that ad is removed; onActivityDestroyed is
            // called only when the destroyed flag is set.
            if (placedAds != null && placedAds.size() > 0) {
                for (int i = placedAds.size() - 1; i >= 0; --i) {
                    TimedNativeAd timedNativeAd = placedAds.valueAt(i);
                    if (timedNativeAd != null &&
                        timedNativeAd.nativeAd.id.equals(nativeAd.id)) {
                        if (destroyed) {
                            timedNativeAd.nativeAd.onActivityDestroyed();
                        }
                        placedAds.remove(placedAds.keyAt(i));
                    }
                }
            }
            return this;
        }

        @NonNull
        StreamAdPositions build() {
            if (count == null) {
                count = 0;
            }

            if (placedAds == null) {
                placedAds = new SparseArrayCompat<>();
            }

            SparseBooleanArray targetPositions = new SparseBooleanArray();
            // With no items or no translator, there are no targets, so applyChanges places
            // nothing.
            if (count > 0 && translator != null) {
                // Walks every list position from the end, including the slots taken by placed ads.
                // Positions the translator reports as ad slots become targets unless they already
                // hold an ad. For example, if the translator reports 3 and 7 and position 3 holds
                // an ad, only 7 becomes a target.
                for (int position = count + placedAds.size() - 1; position >= 0; --position) {
                    if (translator.isAdPosition(position) && placedAds.indexOfKey(position) < 0) {
                        targetPositions.put(position, true);
                    }
                }
            }

            return new StreamAdPositions(count, translator, placedAds, targetPositions);
        }
    }
}
