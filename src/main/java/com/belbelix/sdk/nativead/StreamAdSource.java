/*
 * Keeps one shared stream of preloaded native ads per ad unit id. getInstance hands out the source
 * for an id, loadAd registers weakly held callbacks and listeners, and loads are posted to the
 * handler and run in performLoadAd. Finished loads come back through the NativeAdCallback methods,
 * which move ads from the in-flight deque into the entries list and evict a shown or expired entry
 * when one qualifies. dequeueAd cycles through the entries round-robin and counts hits. Video goes
 * through the PhasedLoadable resource callbacks, and a new ad gets video only while fewer than
 * maxVideo other unshown entries have it.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;

import com.belbelix.sdk.base.InFeedCapacity;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.utils.ConnectionPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Keep
public class StreamAdSource implements NativeAdCallback, PhasedLoadable.ResourceListener {

    /**
     * Holds one source per ad unit id. It is read and written only inside the class-level
     * synchronized getInstance and removeInstance.
     */
    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<String, StreamAdSource>();

    /**
     * Ads whose mediation load is in flight. performLoadAd requests more only when this is empty,
     * and each ad leaves it in onAdLoaded or onAdFailed, matched by id.
     */
    @NonNull
    @VisibleForTesting
    private final Deque<NativeAdImpl> loadingNativeAds;

    @NonNull
    private final Handler handler;

    @NonNull
    private final CallbackDispatcher adCallbacks = new CallbackDispatcher();

    @NonNull
    private final LinkedList<WeakReference<AdsAvailableListener>> listenerRefs = new LinkedList<>();

    @NonNull
    private final String adUnitId;

    /**
     * A single runnable is reused by every tryLoadAd post, so each queued run calls performLoadAd
     * under the instance lock.
     */
    @NonNull
    private final Runnable loadAdRunnable;

    /**
     * Passed to each NativeAdImpl created in performLoadAd, so changing it affects only ads
     * created afterwards.
     */
    private boolean dynamicTemplate;

    /**
     * Upper bound on concurrent loads. ConnectionPolicy.adjustCount recomputes it from
     * capacity.max whenever the context or settings change.
     */
    @VisibleForTesting
    private int threadCount;

    /**
     * Held weakly so the source does not keep a context alive. When it is null or cleared,
     * performLoadAd starts nothing.
     */
    @VisibleForTesting
    @Nullable
    WeakReference<Context> weekContext;

    /**
     * Called after a load once the entries list holds at least capacity.min ads.
     */
    public interface AdsAvailableListener {
        void onAdsAvailable();
    }

    @NonNull
    private static final EntryComparator COMPARATOR = new EntryComparator();

    /**
     * Replaced as a whole by setSettings. The defaults are min 1, max 3, maxVideo 2 and a
     * 30-minute time to live.
     */
    @NonNull
    @VisibleForTesting
    Settings settings;

    /**
     * Ready ads in rotation order. dequeueAd takes from the front and appends to the back.
     */
    @NonNull
    @VisibleForTesting
    List<Entry> entries;

    @UiThread
    private StreamAdSource(@NonNull String adUnitId) {
        this(adUnitId,
                new Settings.SettingsBuilder().build(),
                new ArrayDeque<NativeAdImpl>(),
                new Handler());
    }

    @UiThread
    @VisibleForTesting
    StreamAdSource(@NonNull String adUnitId,
                   @NonNull Settings settings,
                   @NonNull Deque<NativeAdImpl> loadingNativeAds,
                   @NonNull Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        // The size given here only pre-sizes storage. The list is not bounded by it, and later
        // setSettings calls do not resize it.
        this.entries = new ArrayList<Entry>(settings.capacity.max);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;
        this.loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                performLoadAd();
            }
        };
    }

    /**
     * Creates the source with default settings the first time an id is requested. Every call then
     * refreshes the context and thread count, so the latest caller's context is the one used for
     * loading.
     */
    @NonNull
    public static synchronized StreamAdSource getInstance(@NonNull Context context, @NonNull String adUnitId) {
        StreamAdSource adSource = INSTANCES.get(adUnitId);
        if (adSource == null) {
            adSource = new StreamAdSource(adUnitId);
            INSTANCES.put(adUnitId, adSource);
        }
        adSource.setContext(context);
        return adSource;
    }

    /**
     * Only unregisters the source from the shared map. Its entries and in-flight loads are left as
     * they are, and the next getInstance for that id builds a fresh source.
     */
    @NonNull
    @Keep
    static synchronized StreamAdSource removeInstance(@NonNull String adUnitId) {
        return INSTANCES.remove(adUnitId);
    }

    /**
     * Ads not in the in-flight deque are ignored. A ready ad may replace the highest-ranked entry
     * by the comparator, but only if that entry was shown or has expired; otherwise the ad is
     * simply appended, so the list can briefly exceed capacity.max. Example with max 3: A shown, B
     * and C fresh, so A is evicted and the list stays at three.
     */
    @Override
    public synchronized void onAdLoaded(@NonNull NativeAd ad) {
        NativeAdImpl impl = findLoadingAd((NativeAdImpl) ad);
        if (impl != null) {
            if (impl.isReady()) {
                if (!entries.isEmpty()) {
                    Entry max = Collections.max(entries, COMPARATOR);
                    if (max.impressionRecorded || max.isExpired()) {
                        // there is a slot
                        max.ad.clearOnDestroy = false;
                        entries.remove(max);
                    }
                }
                // Ads held in entries carry clearOnDestroy set to true, and an evicted ad has the
                // flag reset before it leaves the list.
                impl.clearOnDestroy = true;
                entries.add(new Entry(impl, settings.ttlMillis));
            } else {
                // An ad that reports loaded but is not ready is destroyed and never enters the
                // rotation, yet callbacks still receive onAdLoaded below.
                impl.destroy();
            }

            loadingNativeAds.remove(impl);
            // Posts another load check to fill the next free slot. That run cannot enter
            // performLoadAd until this lock is released.
            tryLoadAd();
            if (entries.size() >= settings.capacity.min) {
                notifyAdsAvailable();
            }
            adCallbacks.onAdLoaded(ad);
        }
    }

    /**
     * The failed ad is torn down with onActivityDestroyed and dropped from the in-flight deque. No
     * retry is posted here, so the next load waits for a later loadAd, dequeueAd, onAdOpened or
     * onAdLoaded.
     */
    @Override
    public synchronized void onAdFailed(@NonNull NativeAd ad,
                                        @NonNull ResponseStatus responseStatus) {
        NativeAdImpl impl = findLoadingAd((NativeAdImpl) ad);
        if (impl != null) {
            impl.onActivityDestroyed();
            loadingNativeAds.remove(impl);
            adCallbacks.onAdFailed(ad, responseStatus);
        }
    }

    /**
     * A shown entry becomes reusable: the comparator ranks it highest, onAdLoaded may evict it,
     * and performLoadAd counts it as a free slot. That is why a load is posted right away.
     */
    @Override
    public synchronized void onAdOpened(@NonNull NativeAd ad) {
        NativeAdImpl nativeAd = (NativeAdImpl) ad;
        //mark impression as recorded
        for (Entry entry : entries) {
            if (nativeAd.id.equals(entry.ad.id)) {
                entry.impressionRecorded = true;
                tryLoadAd();
                break;
            }
        }
        adCallbacks.onAdOpened(ad);
    }

    /**
     * A click on an entry not yet marked shown first runs onAdOpened, so callbacks see onAdOpened
     * before onAdClicked. The nested call takes the same reentrant lock.
     */
    @Override
    public synchronized void onAdClicked(@NonNull NativeAd ad) {
        //mark impression as recorded
        NativeAdImpl nativeAd = (NativeAdImpl) ad;
        for (Entry entry : entries) {
            if (nativeAd.id.equals(entry.ad.id) && !entry.impressionRecorded) {
                onAdOpened(ad);
                break;
            }
        }
        adCallbacks.onAdClicked(ad);
    }

    @Override
    public synchronized void onAdClosed(@NonNull NativeAd ad) {
        adCallbacks.onAdClosed(ad);
    }

    @Override
    public synchronized void onAdCompleted(@NonNull NativeAd ad) {
        adCallbacks.onAdCompleted(ad);
    }

    /**
     * Each call replaces the weak context and recomputes threadCount for the current capacity.max.
     */
    @VisibleForTesting
    synchronized void setContext(@NonNull Context context) {
        this.weekContext = new WeakReference<>(context);
        this.threadCount = ConnectionPolicy.adjustCount(context, this.settings.capacity.max);
    }

    /**
     * Not synchronized. Clearing the context stops performLoadAd from starting loads until
     * setContext runs again. Entry ads are torn down with onActivityDestroyed but stay in the
     * list.
     */
    void clear() {
        if (weekContext != null) {
            weekContext.clear();
        }
        for (Entry entry : entries) {
            entry.ad.onActivityDestroyed();
        }
    }

    /**
     * Both references are held weakly and never removed, nulls included. The load is only posted,
     * so ads arrive later through the callbacks.
     */
    public synchronized void loadAd(@Nullable NativeAdCallback callback, @Nullable AdsAvailableListener listener) {
        this.listenerRefs.add(new WeakReference<>(listener));
        this.adCallbacks.addCallback(callback);
        tryLoadAd();
    }

    /**
     * Null arguments fall back to defaults instead of keeping the current values; for example,
     * setSettings(null, null) restores max 3 and 30 minutes. Existing entries keep the expiry
     * computed from the old time to live.
     */
    public synchronized void setSettings(@Nullable Long ttlMillis, @Nullable InFeedCapacity capacity) {
        this.settings = new Settings.SettingsBuilder()
                .setTtlMillis(ttlMillis)
                .setCapacity(capacity)
                .build();
        Context context = weekContext == null ? null : weekContext.get();
        if (context != null) {
            threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.max);
        }
    }

    /**
     * Returns the front entry and moves it to the back with one more hit; for example, [A, B, C]
     * returns A and leaves [B, C, A]. An expired front entry is dropped from the list and null is
     * returned, and an empty list also gives null. A load check is posted in every case.
     */
    @Nullable
    public synchronized NativeAdImpl dequeueAd() {
        tryLoadAd();

        NativeAdImpl nativeAd = null;
        if (!entries.isEmpty()) {
            Entry entry = entries.remove(0);
            if (entry != null && !entry.isExpired()) {
                entry.hitCount += 1;
                entries.add(entry);
                nativeAd = entry.ad;
            }
        }
        return nativeAd;
    }

    private void tryLoadAd() {
        handler.post(loadAdRunnable);
    }

    /**
     * Runs on the handler's thread. It starts loads only when the context is still alive and no
     * other loads are in flight.
     */
    private synchronized void performLoadAd() {
        Context context = weekContext == null ? null : weekContext.get();
        if (context != null && loadingNativeAds.isEmpty()) {
            // Free slots are counted first. When the list is full, shown or expired entries count
            // as replaceable; for example, max 3 with three entries, one of them shown, gives 1.
            int forRequest = settings.capacity.max - entries.size();
            if (forRequest <= 0) {
                int available = 0;
                for (Entry entry : entries) {

                    if (entry.impressionRecorded || entry.isExpired()) {
                        available++;
                    }
                }
                forRequest = available;
            }

            // Capped by threadCount. With nothing in flight this is threadCount itself, so max 3
            // with no entries and threadCount 2 requests two ads.
            int available = threadCount - loadingNativeAds.size();
            forRequest = forRequest > available ? available : forRequest;
            if (forRequest > 0) {
                for (int i = 0; i < forRequest; i++) {
                    NativeAdImpl nativeAd = new NativeAdImpl(context.getApplicationContext(),
                            adUnitId,
                            null,
                            null,
                            new StandaloneVisibilityChecker(),
                            this,
                            dynamicTemplate);
                    // Load results come back to this source through its NativeAdCallback methods,
                    // which then forward them to the registered callbacks.
                    nativeAd.setCallback(this);
                    if (loadingNativeAds.add(nativeAd)) {
                        nativeAd.loadMediation();
                    }
                }
            }
        }
    }

    public synchronized void setDynamicTemplate(boolean dynamicTemplate) {
        this.dynamicTemplate = dynamicTemplate;
    }

    /**
     * Matches by id, so a different instance with the same id also matches. Ads that are still
     * loading are not counted.
     */
    public synchronized boolean hasAd(@NonNull NativeAdImpl ad) {
        for (Entry entry : entries) {
            if (ad.id.equals(entry.ad.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the deque's own instance, which is the one later removed from the deque and stored
     * in entries.
     */
    @Nullable
    private NativeAdImpl findLoadingAd(@NonNull NativeAdImpl loadingAd) {
        for (NativeAdImpl loadable : loadingNativeAds) {
            if (loadingAd.id.equals(loadable.id)) {
                return loadable;
            }
        }
        return null;
    }

    /**
     * Cleared references are skipped but stay in the list.
     */
    private synchronized void notifyAdsAvailable() {
        for (WeakReference<AdsAvailableListener> listenerRef : listenerRefs) {
            AdsAvailableListener listener = listenerRef.get();
            if (listener != null) {
                listener.onAdsAvailable();
            }
        }
    }

    /**
     * Writes this instance's identity, then each in-flight ad and each entry ad, nested under the
     * given prefix.
     */
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "StreamAdSource (adUnitId:" + adUnitId + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  loadingNativeAds:");
        for (NativeAdImpl impl : loadingNativeAds) {
            impl.dump(pw, prefix + "    ");
        }
        pw.println(prefix + "  entries:");
        for (Entry entry : entries) {
            entry.ad.dump(pw, prefix + "    ");
        }
    }

    /**
     * Loadables that disallow video complete at once. Below the maxVideo limit of other unshown
     * entries with video, an asynchronous video check runs and is answered in onVideoChecked. At
     * the limit, video is switched off and the load completes immediately.
     */
    @Override
    public synchronized void onResourcesLoaded(@NonNull PhasedLoadable loadable) {
        if (!loadable.isVideoAllowed()) {
            loadable.notifyLoaded();
        } else {
            int availableVideos = getAvailableVideosCount(loadable);
            if (availableVideos < settings.capacity.maxVideo) {
                loadable.checkVideo(this);
            } else {
                loadable.setVideoAvailable(false);
                loadable.notifyLoaded();
            }
        }
    }

    /**
     * Counts again because entries may have changed during the check. Example with maxVideo 2: if
     * two unshown entries now have video, video is switched off even though the check succeeded.
     */
    @Override
    public synchronized void onVideoChecked(boolean videoAvailable, @NonNull PhasedLoadable loadable) {
        loadable.setVideoAvailable(videoAvailable && getAvailableVideosCount(loadable) < settings.capacity.maxVideo);
        loadable.notifyLoaded();
    }

    /**
     * Counts unshown entries whose adapter is a PhasedLoadable with video available. The given
     * loadable is skipped so it never counts against itself.
     */
    private synchronized int getAvailableVideosCount(@NonNull PhasedLoadable phasedLoadable) {
        int available = 0;
        for (Entry adEntry : entries) {
            if (!adEntry.impressionRecorded &&
                    (adEntry.ad.adapter instanceof PhasedLoadable)) {
                PhasedLoadable loadable = (PhasedLoadable) adEntry.ad.adapter;
                if (loadable != phasedLoadable && loadable.isVideoAvailable()) {
                    available += 1;
                }
            }
        }
        return available;
    }

    /**
     * Immutable pair of time to live and capacity, created through SettingsBuilder.
     */
    @VisibleForTesting
    static final class Settings {

        final long ttlMillis;

        @NonNull
        final Capacity capacity;

        private Settings(@NonNull Capacity capacity, long ttlMillis) {
            this.capacity = capacity;
            this.ttlMillis = ttlMillis;
        }

        /**
         * min triggers listener notification, max sizes the rotation and load requests, and
         * maxVideo limits unshown entries with video.
         */
        @VisibleForTesting
        static final class Capacity {

            final int min;

            final int max;

            final int maxVideo;

            private Capacity(int min, int max, int maxVideo) {
                this.min = min;
                this.max = max;
                this.maxVideo = maxVideo;
            }

            @VisibleForTesting
            static class CapacityBuilder {

                @Nullable
                private Integer min;

                @Nullable
                private Integer max;

                @Nullable
                private Integer maxVideo;

                CapacityBuilder() {
                }

                CapacityBuilder(@NonNull InFeedCapacity capacity) {
                    this.min = capacity.min;
                    this.max = capacity.max;
                    this.maxVideo = capacity.maxVideo;
                }

                /**
                 * Unset limits default to min 1, max 3 and maxVideo 2.
                 */
                @NonNull
                public Capacity build() {
                    if (min == null) {
                        min = 1;
                    }
                    if (max == null) {
                        max = 3;
                    }
                    if (maxVideo == null) {
                        maxVideo = 2;
                    }
                    return new Capacity(min, max, maxVideo);
                }

            }
        }

        static class SettingsBuilder {

            @Nullable
            private Long ttlMillis;

            @Nullable
            private Capacity.CapacityBuilder capacity;

            /**
             * A null capacity clears any earlier one, so build then uses all default limits.
             */
            @NonNull
            SettingsBuilder setCapacity(@Nullable InFeedCapacity capacity) {
                this.capacity = capacity == null ? null : new Capacity.CapacityBuilder(capacity);
                return this;
            }

            @NonNull
            SettingsBuilder setTtlMillis(@Nullable Long ttlMillis) {
                this.ttlMillis = ttlMillis;
                return this;
            }

            /**
             * Missing values fall back to the default capacity and a time to live of 30 minutes.
             */
            @NonNull
            public Settings build() {
                if (capacity == null) {
                    capacity = new Capacity.CapacityBuilder();
                }
                if (ttlMillis == null) {
                    ttlMillis = TimeUnit.MINUTES.toMillis(30);
                }
                return new Settings(capacity.build(), ttlMillis);
            }

        }

    }

    /**
     * Orders entries from most to least usable: unshown before shown, then unexpired before
     * expired, then fewer hits before more. Collections.max therefore returns the best eviction
     * candidate; for example, a shown entry with 0 hits outranks an unshown expired entry with 5
     * hits.
     */
    static class EntryComparator implements Comparator<Entry> {

        @Override
        public int compare(Entry lhsEntity, Entry rhsEntity) {
            int result;
            if (lhsEntity.impressionRecorded && !rhsEntity.impressionRecorded) {
                result = 1;
            } else if (!lhsEntity.impressionRecorded && rhsEntity.impressionRecorded) {
                result = -1;
            } else if (lhsEntity.isExpired() && !rhsEntity.isExpired()) {
                result = 1;
            } else if (!lhsEntity.isExpired() && rhsEntity.isExpired()) {
                result = -1;
            } else if (lhsEntity.hitCount < rhsEntity.hitCount) {
                result = -1;
            } else if (lhsEntity.hitCount > rhsEntity.hitCount) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }

    }

    /**
     * A rotation slot for a loaded ad, holding its shown flag, hit count and expiry time.
     */
    @VisibleForTesting
    static class Entry {

        long expiresAt;

        @NonNull
        final NativeAdImpl ad;

        boolean impressionRecorded;

        int hitCount;

        Entry(@NonNull NativeAdImpl ad, long ttlMillis) {
            this(ad, false, 0, ttlMillis);
        }

        Entry(@NonNull NativeAdImpl ad,
              boolean impressionRecorded,
              int hitCount,
              long ttlMillis) {
            this.ad = ad;
            this.impressionRecorded = impressionRecorded;
            this.hitCount = hitCount;
            // Expiry uses elapsedRealtime, which only moves forward and does not follow wall-clock
            // changes.
            this.expiresAt = SystemClock.elapsedRealtime() + ttlMillis;
        }

        /**
         * Expired once the clock reaches expiresAt, so a time to live of 0 expires at once.
         */
        boolean isExpired() {
            return expiresAt <= SystemClock.elapsedRealtime();
        }

    }

    /**
     * Sends each event to every weakly held callback. References that were null or have been
     * collected are skipped but never removed.
     */
    private static class CallbackDispatcher implements NativeAdCallback {

        @NonNull
        private final LinkedList<WeakReference<NativeAdCallback>> callbacks
                = new LinkedList<>();

        private synchronized void addCallback(@Nullable NativeAdCallback callback) {
            this.callbacks.add(new WeakReference<>(callback));
        }

        @Override
        public synchronized void onAdLoaded(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> callback : callbacks) {
                NativeAdCallback listener = callback.get();
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        }

        @Override
        public synchronized void onAdFailed(@NonNull NativeAd ad,
                                            @NonNull ResponseStatus responseStatus) {
            for (WeakReference<NativeAdCallback> listener : callbacks) {
                NativeAdCallback callback = listener.get();
                if (callback != null) {
                    callback.onAdFailed(ad, responseStatus);
                }
            }
        }

        @Override
        public synchronized void onAdOpened(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> listener : callbacks) {
                NativeAdCallback callback = listener.get();
                if (callback != null) {
                    callback.onAdOpened(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClicked(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> listener : callbacks) {
                NativeAdCallback callback = listener.get();
                if (callback != null) {
                    callback.onAdClicked(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClosed(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> listener : callbacks) {
                NativeAdCallback callback = listener.get();
                if (callback != null) {
                    callback.onAdClosed(ad);
                }
            }
        }

        @Override
        public synchronized void onAdCompleted(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> listener : callbacks) {
                NativeAdCallback callback = listener.get();
                if (callback != null) {
                    callback.onAdCompleted(ad);
                }
            }
        }

    }
}
