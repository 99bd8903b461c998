/*
 * Decorates an app's RecyclerView adapter by mixing native ad rows into its items. PlacedAds
 * translates between outer positions, which include ads, and the wrapped adapter's positions. Each
 * adapter callback either serves an ad row or forwards to the wrapped adapter with the translated
 * position. loadAd runs a settings handshake on a Loader, and on completion the StreamAdSource is
 * configured and asked to load ads. The inner UpdateObserver receives wrapped-adapter changes, ad
 * availability and scroll-driven visible-range changes, and posts the resulting DiffOperations to
 * the main looper. destroy releases the loader, unregisters that observer and clears the
 * placements.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.FullscreenNativeAdView;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdImpl;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.StreamAdSource;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;

/**
 * A {@link RecyclerView.Adapter} decorator, that provides In-Feed
 * ads for RecyclerView.
 * <p>
 * You can listen for In-Feed ad events using the
 * {@link StreamNativeAdCallback} interface.
 */
@Keep
public class StreamAdRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Loader.Callback {

    /**
     * Ad rows use view type BASE_AD_TYPE + ad.uniqueId, and onCreateViewHolder treats the
     * inclusive range -99 to -99 + NATIVE_ADAPTERS_NUMBER as ad types. The wrapped adapter's own
     * view types must stay outside that range, or its holders would be created as ad views.
     */
    private static final int BASE_AD_TYPE = -99;

    /**
     * Shared main-looper handler. postVisibleAds defers every diff application to it, so
     * placements reach the adapter on the UI thread whichever thread reports the change.
     */
    @NonNull
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    @NonNull
    private final Loader.Loadable loadable;

    @NonNull
    private final RecyclerView.Adapter wrappedAdapter;

    @NonNull
    private final PlacedAds placedAds;

    @NonNull
    private final StreamAdSource adSource;

    @NonNull
    private final UpdateObserver updateDispatcher;

    @NonNull
    private final ViewPositionTracker viewPositionTracker;

    /**
     * Created lazily by getLoader and set back to null by destroy, so calling loadAd after destroy
     * builds a new loader.
     */
    @Nullable
    private Loader loader;

    @NonNull
    private final NativeAdView.Builder adViewBuilder;

    @Nullable
    private final NativeAdView.Attributes adViewAttributes;

    /**
     * May be null and may be replaced at any time by setStreamNativeAdCallback. It is checked
     * before reporting load failure, but passed unchecked to adSource.loadAd.
     */
    @Nullable
    private StreamNativeAdCallback adEventCallback;

    /**
     * Get an instance of {@link StreamAdRecyclerAdapter}.
     *
     * @param context           the context
     * @param adapter           the adapter, which will be decorated with Native Ad loading abilities
     * @param adUnitId          the AdUnit id
     * @param adViewBuilder     the builder used for rendering the ads.
     *                          If you prefer to render Dynamic templates that come from server use the {@link DynamicNativeAdView#BUILDER}.
     * @param adViewAttributes  the attributes that describe the {@link NativeAdView} in XML. Can be <code>null</code>.
     * @param eventCallback     the Native Ad events callback
     */
    @UiThread
    public StreamAdRecyclerAdapter(@NonNull final Context context,
                                   @NonNull final RecyclerView.Adapter adapter,
                                   @NonNull final String adUnitId,
                                   @NonNull final NativeAdView.Builder adViewBuilder,
                                   @Nullable final NativeAdView.Attributes adViewAttributes,
                                   @Nullable final StreamNativeAdCallback eventCallback) {

        // Delegates to the package-private constructor, building the default collaborators for
        // adUnitId.
        this(
                adapter,
                new AdPositions(AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)),
                StreamAdSource.getInstance(context, adUnitId),
                new StreamAdSettingsLoadable(
                        context,
                        AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                        new HandshakeCall(
                                adUnitId,
                                NativeMediationAdapterRegistry.getAvailableAdapters(),
                                AdType.NATIVE,
                                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                new HttpClient())
                ),
                adViewBuilder,
                adViewAttributes,
                eventCallback
        );
    }

    @UiThread
    @VisibleForTesting
    StreamAdRecyclerAdapter(@NonNull final RecyclerView.Adapter wrappedAdapter,
                            @NonNull final AdPositions targetAdsPositions,
                            @NonNull final StreamAdSource adSource,
                            @NonNull final Loader.Loadable loadable,
                            @NonNull final NativeAdView.Builder adViewBuilder,
                            @Nullable final NativeAdView.Attributes adViewAttributes,
                            @Nullable final StreamNativeAdCallback eventCallback) {

        this.wrappedAdapter = wrappedAdapter;

        // Reference comparison: only the exact DynamicNativeAdView.BUILDER instance turns dynamic
        // templates on, and any other builder, including one that wraps it, turns them off.
        adSource.setDynamicTemplate(adViewBuilder == DynamicNativeAdView.BUILDER);
        this.adSource = adSource;
        // PlacedAds reads from the same ad source this adapter configures in onLoadCompleted.
        this.placedAds = new PlacedAds(adSource, targetAdsPositions);
        this.updateDispatcher = new UpdateObserver();
        // The tracker reports scroll-driven range changes to updateDispatcher's
        // onVisibleRangeChanged.
        this.viewPositionTracker = new ViewPositionTracker(updateDispatcher);

        this.adViewAttributes = adViewAttributes;
        this.adViewBuilder = adViewBuilder;
        this.adEventCallback = eventCallback;
        this.loadable = loadable;

        // Registered before the count is seeded, so every later change in the wrapped adapter
        // passes through UpdateObserver to be re-mapped.
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
        // Uses the internal setter so this adapter's flag mirrors the wrapped adapter's without
        // calling back into it the way the public setHasStableIds override does.
        setHasStableIdsInternal(wrappedAdapter.hasStableIds());
        // Seeds PlacedAds so getItemCount is right before the first change notification arrives.
        placedAds.updateCount(wrappedAdapter.getItemCount());
    }

    /**
     * Walks the whole view tree, children from last to first, removing click listeners and the
     * clickable flag. It runs before renderAdView so a recycled ad view keeps no handlers from the
     * ad it showed before. Null children are skipped.
     */
    private static void clearClickListeners(@NonNull final ViewGroup parent) {
        clearClickListener(parent);
        for (int i = parent.getChildCount() - 1; i >= 0; --i) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearClickListeners((ViewGroup) child);
            } else if (child != null) {
                clearClickListener(child);
            }
        }
    }

    private static void clearClickListener(@NonNull final View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Starts loading Native Ads.
     * <p><b>Note</b>: this call starts an asynchronous operation.</p>
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAd() {
        // Results come back to this object's onLoadCompleted, onLoadError or onLoadCanceled.
        getLoader().startLoading(loadable, this);
    }

    /**
     * Call this method to destroy the {@link StreamAdRecyclerAdapter}: it releases the loader,
     * stops observing the wrapped {@link RecyclerView.Adapter} and clears the placed ads.
     */
    @UiThread
    public void destroy() {
        // The loader is released first, so no handshake completes after teardown; unregistering
        // then stops wrapped-adapter changes from reaching PlacedAds before it is cleared.
        if (loader != null) {
            loader.release();
            loader = null;
        }
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        placedAds.clear();
    }

    /**
     * Call this method to trigger a dump of internal info into the application's log output
     */
    public void dump() {
        // Writes through Log.d, indenting each nested component two more spaces than its parent.
        dump(new DumpPrinter(), "  ");
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        // Visible-range tracking runs only while this adapter is attached; the wrapped adapter
        // gets the same attach and detach calls.
        recyclerView.addOnScrollListener(viewPositionTracker);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(viewPositionTracker);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Comes from PlacedAds, whose count is refreshed by updateCount at construction and on
        // wrapped-adapter changes, not read live from the wrapped adapter.
        return placedAds.totalCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int viewType) {
        // Inclusive on both ends. For example, an ad with uniqueId 3 has view type -96, which
        // falls in the range and gets an ad view from adViewBuilder; any other type goes to the
        // wrapped adapter.
        if (viewType >= BASE_AD_TYPE && viewType <= BASE_AD_TYPE + NativeMediationAdapterRegistry.NATIVE_ADAPTERS_NUMBER) {
            final NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
            if (adViewAttributes != null) {
                adView.setAttributes(adViewAttributes);
            }
            // The placeholder type is how the lifecycle callbacks below tell ad rows apart from
            // the wrapped adapter's holders.
            return new PlaceholderViewHolder(adView);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                 final int position) {
        // A non-null ad marks an ad row. The cast below relies on onCreateViewHolder having built
        // a NativeAdView for that row's view type.
        final NativeAd nativeAd = placedAds.getAd(position);
        if (nativeAd != null) {
            final NativeAdView adView = (NativeAdView) holder.itemView;
            clearClickListeners(adView);
            nativeAd.renderAdView(adView);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.wrappedPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                 final int position,
                                 @NonNull final List<Object> payloads) {
        // Ad rows ignore payloads and always get a full rebind; only wrapped rows receive the
        // payload list.
        if (placedAds.isAdPosition(position)) {
            onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.wrappedPosition(position), payloads);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        final NativeAdImpl ad = placedAds.getAd(position);
        // Each ad's uniqueId gives it its own view type, so its holders are recycled only with ad
        // views built for the same type.
        return ad != null
                ? BASE_AD_TYPE + ad.uniqueId
                : wrappedAdapter.getItemViewType(placedAds.wrappedPosition(position));
    }

    @Override
    public void setHasStableIds(final boolean hasStableIds) {
        setHasStableIdsInternal(hasStableIds);
        // RecyclerView.Adapter.setHasStableIds throws IllegalStateException while observers are
        // registered, so the observer is removed around the change and added back afterwards.
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        wrappedAdapter.setHasStableIds(hasStableIds);
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    }

    @Override
    public long getItemId(final int position) {
        // Stable ids follow the wrapped adapter. Ad rows use the negated identity hash of the ad
        // object, so the id moves with the ad instance and not with its position.
        if (!wrappedAdapter.hasStableIds()) {
            return RecyclerView.NO_ID;
        }
        final NativeAd nativeAd = placedAds.getAd(position);
        return nativeAd != null
                ? -System.identityHashCode(nativeAd)
                : wrappedAdapter.getItemId(placedAds.wrappedPosition(position));
    }

    @Override
    public boolean onFailedToRecycleView(final RecyclerView.ViewHolder holder) {
        // Ad holders get the default behaviour; every other holder belongs to the wrapped adapter
        // and is routed back to it. The three lifecycle callbacks below route the same way.
        return holder instanceof PlaceholderViewHolder
                ? super.onFailedToRecycleView(holder)
                : wrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof PlaceholderViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof PlaceholderViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof PlaceholderViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    private void setHasStableIdsInternal(final boolean hasStableIds) {
        // Calls super directly so only this adapter's flag changes and the wrapped adapter is left
        // untouched.
        super.setHasStableIds(hasStableIds);
    }

    @NonNull
    private Loader getLoader() {
        if (loader == null) {
            loader = new Loader("Belbelix_RecyclerAdAdapter_Loader");
        }

        return loader;
    }

    private void dump(@NonNull final Printer pw,
                      @NonNull final String prefix) {
        // Header line with this adapter's identity and the elapsed-realtime clock, followed by the
        // tracker, the source and the placements.
        pw.println(prefix + this + " @ " + SystemClock.elapsedRealtime());
        viewPositionTracker.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        placedAds.dump(pw, prefix + "  ");
    }

    @Override
    public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
        // Not used for now thus left blank
    }

    @Override
    public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
        // The cast holds for the StreamAdSettingsLoadable that the public constructor and the
        // Builder pass in.
        final StreamAdSettingsLoadable streamAdSettingsLoadable = (StreamAdSettingsLoadable) loadable;
        final InFeedAdPoolSettings settings = streamAdSettingsLoadable.getInFeedAdPoolSettings();

        // Without settings, the source keeps its current TTL and capacity, and ad loading still
        // starts.
        if (settings != null) {
            adSource.setSettings(settings.adUnitTtlMillis, settings.capacity);
        }

        // updateDispatcher is the availability listener, so newly loaded ads arrive at
        // onAdsAvailable.
        adSource.loadAd(adEventCallback, updateDispatcher);
    }

    @Override
    public void onLoadError(@NonNull final Loader.Loadable loadable,
                            @NonNull final IOException exception) {
        // Server errors are logged by message only; other I/O errors include the stack trace. The
        // callback is told of the failure in both cases.
        if (exception instanceof ServerException) {
            Logger.error(exception.getMessage());
        } else {
            Logger.error(exception.getMessage(), exception);
        }

        if (adEventCallback != null) {
            adEventCallback.onStreamAdLoadFailed();
        }
    }

    /**
     * Affects later completions and errors only; a load already handed to adSource was given the
     * callback that was set at that time.
     */
    public void setStreamNativeAdCallback(@Nullable final StreamNativeAdCallback eventCallback) {
        adEventCallback = eventCallback;
    }

    /**
     * Single listener for three sources: wrapped-adapter data changes, ad availability from
     * StreamAdSource, and visible-range changes from ViewPositionTracker. Each change is turned
     * into notifications in outer positions.
     */
    private class UpdateObserver extends RecyclerView.AdapterDataObserver
            implements StreamAdSource.AdsAvailableListener, ViewPositionTracker.ViewPositionListener {

        @Override

        public void onChanged() {
            placedAds.updateCount(wrappedAdapter.getItemCount());
            // The returned operations are discarded because the full refresh on the next line
            // redraws everything; the call only brings the placements up to date for the current
            // visible range.
            placedAds.getDiffOperations(viewPositionTracker.getVisibleRange());
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(final int positionStart,
                                       final int itemCount) {
            if (itemCount < 1) {
                return;
            }

            // Both ends are mapped separately so ad rows lying between them are included. For
            // example, if wrapped positions 2 and 4 map to 2 and 5, three changed items become 5 -
            // 2 + 1 = 4 notified rows.
            final int adjustedPositionEnd =
                    placedAds.adjustedPosition(positionStart + itemCount - 1);
            final int adjustedPositionStart = placedAds.adjustedPosition(positionStart);
            final int adjustedItemCount = adjustedPositionEnd - adjustedPositionStart + 1;

            StreamAdRecyclerAdapter.this.notifyItemRangeChanged(
                    adjustedPositionStart,
                    adjustedItemCount
            );
        }

        @Override
        public void onItemRangeInserted(final int positionStart,
                                        final int itemCount) {
            if (itemCount < 1) {
                return;
            }

            // The start is mapped before updateCount, against the placement as it stood before the
            // insert; the notified count is the raw itemCount.
            final int adjustedPositionStart = placedAds.adjustedPosition(positionStart);
            placedAds.updateCount(wrappedAdapter.getItemCount());
            StreamAdRecyclerAdapter.this.notifyItemRangeInserted(adjustedPositionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(final int positionStart,
                                       final int itemCount) {
            if (itemCount < 1) {
                return;
            }

            final int adjustedPositionStart = placedAds.adjustedPosition(positionStart);
            placedAds.updateCount(wrappedAdapter.getItemCount());
            // Extra rows reported by PlacedAds after the recount are added to the removed range.
            // For example, 3 removed items with a removedCount of 1 notify 4 rows from the
            // adjusted start.
            final int diff = placedAds.removedCount();

            StreamAdRecyclerAdapter.this.notifyItemRangeRemoved(
                    adjustedPositionStart,
                    itemCount + diff
            );
        }

        @Override
        public void onItemRangeMoved(final int fromPosition,
                                     final int toPosition,
                                     final int itemCount) {
            if (fromPosition == toPosition) {
                return;
            }

            // Ads keep their slots, so a single item is moved between its adjusted positions only
            // when no ad lies between them. Other moves fall back to a full refresh.
            final int adjustedFromPosition = placedAds.adjustedPosition(fromPosition);
            final int adjustedToPosition = placedAds.adjustedPosition(toPosition);
            // For example, moving one item from 2 to 5 with no ad between keeps a gap of 3 in
            // outer positions and becomes a single move; with an ad between, the gap grows to 4
            // and the list is fully refreshed.
            if (itemCount == 1 && adjustedToPosition - adjustedFromPosition == toPosition - fromPosition) {
                StreamAdRecyclerAdapter.this.notifyItemMoved(adjustedFromPosition, adjustedToPosition);
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onAdsAvailable() {
            // New ads are placed here only when hasNewPosition() is true; otherwise placement
            // waits for the next onVisibleRangeChanged.
            if (viewPositionTracker.hasNewPosition()) {
                postVisibleAds(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onVisibleRangeChanged(@NonNull final VisibleRange range) {
            postVisibleAds(range);
        }

        private void postVisibleAds(@NonNull final VisibleRange visibleRange) {
            // The range is captured when the task is posted, but the diffs are computed when it
            // runs, so they reflect PlacedAds as it is on the main thread at that moment.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    final List<DiffOperation> operations =
                            placedAds.getDiffOperations(visibleRange);
                    // Applied in list order; each notification shifts the positions that follow
                    // it, so the order from getDiffOperations must be kept.
                    for (final DiffOperation diff : operations) {
                        diff.applyTo(StreamAdRecyclerAdapter.this);
                    }
                }
            });
        }
    }

    @VisibleForTesting
    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        @VisibleForTesting
        PlaceholderViewHolder(@NonNull final View itemView) {
            super(itemView);
        }
    }

    private static class DumpPrinter implements Printer {

        @Override
        public void println(final String x) {
            // Each dump line goes to the debug log under the tag "Dump".
            Log.d("Dump", x);
        }
    }

    /**
     * A builder class for creating Streamed Native Ads wrapped inside a {@link RecyclerView.Adapter}.
     */
    @Keep
    public static class Builder {

        /**
         * Every field stays optional until build, which checks the required ones.
         */
        @Nullable
        private RecyclerView.Adapter adapter;

        @Nullable
        private NativeAdView.Builder adViewBuilder;

        @Nullable
        private NativeAdView.Attributes adViewAttributes;

        @Nullable
        private StreamNativeAdCallback callback;

        @Nullable
        private String adUnitId;

        /**
         * Provide the adapter, which will be wrapped (decorated) with Stream Ad loading abilities.
         */
        @NonNull
        public Builder setAdapter(@Nullable final RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Define the AdUnit ID.
         */
        @NonNull
        public Builder setAdUnitId(@Nullable final String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Define the {@link NativeAdView.Builder} you like to use for rendering the ad.
         * If you prefer to render Dynamic templates that come from server use the {@link DynamicNativeAdView#BUILDER}.
         */
        @NonNull
        public Builder setViewBuilder(@Nullable final NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        /**
         * Set the AdViewBuilder along with the Ad View's {@link NativeAdView.Attributes},
         * provided in the XML file.
         */
        @NonNull
        public Builder setAdViewBuilder(@NonNull final NativeAdView.Builder adViewBuilder,
                                        @Nullable final NativeAdView.Attributes adViewAttributes) {
            // Unlike setViewBuilder, this overwrites the attributes too, clearing them when null
            // is passed.
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        /**
         * Set a {@link StreamNativeAdCallback} for receiving Ad related events.
         */
        @NonNull
        public Builder setStreamNativeAdCallback(@Nullable final StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Set a {@link StreamNativeAdCallback} for receiving Ad related events.
         *
         * @deprecated replaced by {@link Builder#setStreamNativeAdCallback(StreamNativeAdCallback)}.
         */
        @Deprecated
        @NonNull
        public Builder setEventCallback(@Nullable final StreamNativeAdCallback eventCallback) {
            // Deprecated alias that writes the same field as setStreamNativeAdCallback, so
            // whichever is called last wins.
            this.callback = eventCallback;
            return this;
        }

        /**
         * Create a new {@link StreamAdRecyclerAdapter} with the information provided.
         */
        @NonNull
        public StreamAdRecyclerAdapter build(@NonNull final Context context) {
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }

            // TextUtils.isEmpty rejects both null and "".
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }

            // Reference check: the fullscreen builder instance is refused for list rows.
            if (adViewBuilder == null || adViewBuilder == FullscreenNativeAdView.BUILDER) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            // Fetched once for the positions and the settings loadable; the handshake call asks
            // getInstance again with the same arguments.
            final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);

            return new StreamAdRecyclerAdapter(
                    adapter,
                    new AdPositions(adUnitStorage),
                    StreamAdSource.getInstance(context, adUnitId),
                    new StreamAdSettingsLoadable(
                            context,
                            adUnitStorage,
                            new HandshakeCall(
                                    adUnitId,
                                    NativeMediationAdapterRegistry.getAvailableAdapters(),
                                    AdType.NATIVE,
                                    AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                    new HttpClient())
                    ),
                    adViewBuilder,
                    adViewAttributes,
                    callback
            );
        }
    }
}
