/*
 * Decides which list positions in a feed of content items show native ads, and keeps that decision
 * current. Item count, translator and visible-range changes, plus the source's onAdsAvailable
 * callback, all go through scheduleUpdate, which merges requests into one runnable posted on the
 * handler. When the runnable runs, applyChanges copies the current StreamAdPositions, fills target
 * positions in the visible window from adSource.dequeueAd, and trims ads chosen by
 * findAdsToRemove. It swaps in the copy and calls the listener only when something changed.
 * Readers such as getTotalCount and getAdAt always see the last committed positions.
 */
package com.belbelix.sdk.nativead;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class StreamAdPlacement implements StreamAdSource.AdsAvailableListener {

    interface Listener {
        void onChanged();
    }

    @Nullable
    private final NativeAdCallback adCallback;

    @NonNull
    public final String placementId;

    @NonNull
    private final StreamAdSource adSource;

    @NonNull
    private final Handler handler;

    @NonNull
    private final Runnable updateRunnable;

    @NonNull
    private final DataSourceCallback dataSourceCallback;

    @NonNull
    @VisibleForTesting
    StreamAdPositions positions;

    @NonNull
    @VisibleForTesting
    final VisibleRange visibleRange;

    private boolean updateScheduled;

    private boolean updatePending;

    @Nullable
    private Listener listener;

    /**
     * Computed once per process from the heap limit and shared by every placement as the ceiling
     * on ads kept placed.
     */
    private static final int maxAds = calculateMaxAds(Runtime.getRuntime().maxMemory());

    @VisibleForTesting
    static int calculateMaxAds(long maxMemory) {
        // Allows one ad per 6 MiB of heap, clamped to 5..50. A 256 MiB heap gives 268435456 /
        // 6291456 = 42 by long division. A 512 MiB heap gives 85, clamped to 50. A 16 MiB heap
        // gives 2, raised to 5.
        int maxAds = Math.round(maxMemory / 6291456L);
        if (maxAds < 5) {
            maxAds = 5;
        } else if (maxAds > 50) {
            maxAds = 50;
        }
        return maxAds;
    }

    @NonNull
    @VisibleForTesting
    static List<StreamAdPositions.TimedNativeAd> filterOutSkipped(@NonNull Collection<StreamAdPositions.TimedNativeAd> timedNativeAds,
                                                                  @NonNull Collection<NativeAdImpl> skippedNativeAds) {
        // Keeps the input order; an entry is dropped when its nativeAd is found by contains in
        // skippedNativeAds.
        List<StreamAdPositions.TimedNativeAd> filteredTimedNativeAds = new LinkedList<>();
        for (StreamAdPositions.TimedNativeAd timedNativeAd : timedNativeAds) {
            if (!skippedNativeAds.contains(timedNativeAd.nativeAd)) {
                filteredTimedNativeAds.add(timedNativeAd);
            }
        }
        return filteredTimedNativeAds;
    }

    @NonNull
    @VisibleForTesting
    static Collection<NativeAdImpl> selectAdsToRemove(@NonNull List<StreamAdPositions.TimedNativeAd> timedNativeAds,
                                                      @NonNull Comparator<StreamAdPositions.TimedNativeAd> comparator,
                                                      int trimEdge) {
        Set<NativeAdImpl> filteredNativeAds = new LinkedHashSet<>();
        // A negative trimEdge, or a list no longer than trimEdge, returns an empty set.
        if (trimEdge >= 0 && timedNativeAds.size() > trimEdge) {
            List<StreamAdPositions.TimedNativeAd> sortedTimedNativeAds = new LinkedList<>(timedNativeAds);
            // Sorting a copy leaves the caller's list untouched and puts the entries the
            // comparator orders first at the front, so they are removed first. With 7 entries and
            // trimEdge 5, the first two after sorting are returned.
            Collections.sort(sortedTimedNativeAds, comparator);
            do {
                filteredNativeAds.add(sortedTimedNativeAds.remove(0).nativeAd);
            } while (sortedTimedNativeAds.size() > trimEdge);
        }
        return filteredNativeAds;
    }

    @UiThread
    StreamAdPlacement(@NonNull StreamAdSource adSource, @Nullable NativeAdCallback adCallback, boolean dynamicTemplate) {
        this.adCallback = adCallback;

        placementId = UUID.randomUUID().toString();

        adSource.setDynamicTemplate(dynamicTemplate);
        this.adSource = adSource;

        // Built with no Looper argument, so it binds to the constructing thread's looper, and
        // every update runs on that thread.
        handler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                processUpdate();
            }
        };
        dataSourceCallback = new DataSourceCallback() {
        };
        // Starts with count 0 and no translator, so there are no target positions until
        // setItemCount and setTranslator are called.
        positions = new StreamAdPositions.Builder().build();
        visibleRange = new VisibleRange();
    }

    void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    void setItemCount(int count) {
        // Rebuilding through the builder recomputes target positions for the new count and keeps
        // the placed ads.
        positions = positions.toBuilder()
            .setCount(count)
            .build();
        scheduleUpdate();
    }

    void setTranslator(@Nullable StreamAdPositionTranslator translator) {
        positions = positions.toBuilder()
            .setTranslator(translator)
            .build();
        scheduleUpdate();
    }

    void applyPoolSettings(@Nullable InFeedAdPoolSettings adPoolSettings) {
        if (adPoolSettings != null) {
            adSource.setSettings(adPoolSettings.adUnitTtlMillis, adPoolSettings.capacity);
        }
    }

    void setVisibleRange(int startPosition, int endPosition) {
        visibleRange.setRange(startPosition, endPosition);
        scheduleUpdate();
    }

    void reset() {
        updateScheduled = false;
        updatePending = false;
        // Removing the posted runnable and clearing both flags means no update queued before reset
        // can run afterwards.
        handler.removeCallbacks(updateRunnable);
        adSource.clear();
        // Clears the positions in place and notifies each placed ad through onActivityDestroyed;
        // the item count and translator are kept.
        positions.clear(dataSourceCallback);
    }

    void loadAds() {
        adSource.loadAd(adCallback, this);
    }

    int getTotalCount() {
        return positions.getTotalCount();
    }

    int getOriginalPosition(int position) {
        return positions.toOriginalPosition(position);
    }

    boolean hasAdAt(int position) {
        return positions.isPlaced(position);
    }

    @Nullable
    NativeAdImpl getAdAt(int position) {
        return positions.getPlacedAd(position);
    }

    private void scheduleUpdate() {
        // At most one runnable is posted at a time. Requests that arrive while it waits only set
        // updatePending, which processUpdate turns into exactly one more post.
        if (updateScheduled) {
            updatePending = true;
        } else {
            updateScheduled = true;
            handler.post(updateRunnable);
        }
    }

    private void processUpdate() {
        // Skips the work if reset cleared the flag after the runnable had already started.
        if (updateScheduled) {
            applyChanges();
            updateScheduled = false;
            if (updatePending) {
                updatePending = false;
                scheduleUpdate();
            }
        }
    }

    /**
     * Fills free target positions inside the visible range with queued ads,
     * then trims placed ads that exceed the cache limit or the item count.
     */
    private void applyChanges() {
        // Tracks whether a fill or a trim happened; when neither did, the committed positions and
        // the listener are left alone.
        boolean changed = false;

        int position = visibleRange.start;
        int lastPosition = visibleRange.end - 1;

        // Works on a copy so that readers keep the old layout until the result is committed in one
        // assignment.
        StreamAdPositions newAdPositions = positions.toBuilder().build();
        // Starts at visibleRange.start even when it is not a target, then jumps between targets of
        // the growing copy. nextTargetPosition returns -1 when no target lies ahead, which ends
        // the loop.
        for (; position <= lastPosition && position != -1; position = newAdPositions.nextTargetPosition(position)) {
            if (newAdPositions.isTargetPosition(position)) {
                NativeAdImpl nativeAd = adSource.dequeueAd();
                if (nativeAd == null) {
                    // An empty source ends the filling; the ads already placed in this pass are
                    // still trimmed and committed below.
                    break;
                } else {
                    newAdPositions = newAdPositions.toBuilder().putAd(position, nativeAd).build();
                    changed = true;
                    // Each inserted ad pushes the content after it down by one, so the window
                    // grows by one while it stays two short of the old total. For a range 0..10
                    // with an old total of 20, lastPosition goes from 9 to 10.
                    if (lastPosition < positions.getTotalCount() - 2) {
                        // last position has been replaced with ad
                        ++lastPosition;
                    }
                }
            }
        }

        // Uses the copy's placed ads, so ads inserted just now can also be trimmed if they push
        // the count over the cap.
        Collection<NativeAdImpl> removedTimedNativeAds = findAdsToRemove(newAdPositions.getPlacedAds());
        if (!removedTimedNativeAds.isEmpty()) {
            StreamAdPositions.Builder builder = newAdPositions.toBuilder();
            for (NativeAdImpl nativeAd : removedTimedNativeAds) {
                // An ad that the source still holds is only unplaced; its onActivityDestroyed runs
                // only when the source no longer has it.
                boolean release = !adSource.hasAd(nativeAd);
                builder.removeAd(nativeAd, release);
            }
            newAdPositions = builder.build();
            changed = true;
        }

        if (changed) {
            positions = newAdPositions;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    @Override
    public void onAdsAvailable() {
        scheduleUpdate();
    }

    @NonNull
    @VisibleForTesting
    Collection<NativeAdImpl> findAdsToRemove(@NonNull SparseArrayCompat<StreamAdPositions.TimedNativeAd> placedPositions) {
        Set<NativeAdImpl> skippedNativeAds = new LinkedHashSet<>();
        Set<StreamAdPositions.TimedNativeAd> timedNativeAds = new LinkedHashSet<>(placedPositions.size());
        Set<NativeAdImpl> mandatoryRemoveAds = new LinkedHashSet<>();

        // Visits entries from the highest position down. Ads past the committed total count must
        // always go, and ads inside the visible window are kept out of the age-based trim.
        for (int i = placedPositions.size() - 1; i >= 0; --i) {
            int position = placedPositions.keyAt(i);
            StreamAdPositions.TimedNativeAd timedNativeAd = placedPositions.valueAt(i);
            if (position > positions.getTotalCount() - 1) {
                mandatoryRemoveAds.add(timedNativeAd.nativeAd);
            }
            if (visibleRange.start <= position && position < visibleRange.end) {
                skippedNativeAds.add(timedNativeAd.nativeAd);
            }
            timedNativeAds.add(timedNativeAd);
        }

        List<StreamAdPositions.TimedNativeAd> invisibleTimedNativeAds = filterOutSkipped(timedNativeAds, skippedNativeAds);
        // Invisible ads share whatever room the visible ones leave under maxAds, oldest first.
        // With maxAds 5, 2 visible and 6 invisible ads, the 3 oldest invisible ones are removed.
        // If the visible ads alone exceed maxAds, the edge is negative and nothing is trimmed by
        // age.
        Collection<NativeAdImpl> timedNativeAdsToRemove = selectAdsToRemove(invisibleTimedNativeAds, new TimestampComparator(), maxAds - skippedNativeAds.size());
        // Out-of-range ads are added even when they are visible, and the set drops duplicates.
        timedNativeAdsToRemove.addAll(mandatoryRemoveAds);
        return timedNativeAdsToRemove;
    }

    interface DataSourceCallback {

    }

    /**
     * A window of list positions, with start inclusive and end exclusive, that applyChanges fills
     * and findAdsToRemove protects from trimming.
     */
    static class VisibleRange {

        private int start;

        private int end;

        @VisibleForTesting
        void setRange(int startPosition, int endPosition) {
            start = Math.max(startPosition, 0);
            // Start is floored at 0 and the window is capped at 100 positions; setRange(-3, 250)
            // gives 0..100. If end falls below start, applyChanges fills nothing.
            end = Math.min(endPosition, start + 100);
        }

        void dump(@NonNull Printer pw, @NonNull String prefix) {
            pw.println(prefix + "VisibleRange"
                + " (start:" + start
                + ", end:" + end + ")");
        }

    }

    @VisibleForTesting
    static class TimestampComparator implements Comparator<StreamAdPositions.TimedNativeAd> {

        @Override
        public int compare(StreamAdPositions.TimedNativeAd lhsTimedNativeAd, StreamAdPositions.TimedNativeAd rhsTimedNativeAd) {
            // Orders entries by ascending timestamp, so the oldest placements come first. Explicit
            // comparisons avoid casting a long difference to int.
            return lhsTimedNativeAd.timestamp < rhsTimedNativeAd.timestamp ? -1 : lhsTimedNativeAd.timestamp > rhsTimedNativeAd.timestamp ? 1 : 0;
        }
    }

    void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "StreamAdPlacement"
            + " (" + placementId + ")"
            + " {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        visibleRange.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        positions.dump(pw, prefix + "  ");
    }
}
