package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.nativead.recyclerview.AdPositions;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;

/**
 * A {@link PlacedAdapter} that provides In-Feed ads for a ListView. Set it as the list's adapter
 * and as its {@link AbsListView.OnScrollListener}, then call {@link #loadAd()}.
 */
@Keep
public class StreamAdListAdapter extends PlacedAdapter
        implements AbsListView.OnScrollListener, Loader.Callback {

    @NonNull
    private final StreamAdPlacement placement;

    @NonNull
    private final StreamAdPositionTranslator translator;

    @Nullable
    private Loader loader;

    @NonNull
    private final Loader.Loadable loadable;

    @NonNull
    private final NativeAdView.Builder adViewBuilder;

    @Nullable
    private final StreamNativeAdCallback adEventCallback;

    @UiThread
    public StreamAdListAdapter(@NonNull final Context context,
                               @NonNull final BaseAdapter adapter,
                               @NonNull final String adUnitId,
                               @NonNull final NativeAdView.Builder adViewBuilder,
                               @Nullable final StreamNativeAdCallback eventCallback) {
        super(adapter);
        // The storage holds the handshake; both the settings loadable and the ad positions read
        // it.
        final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
        // The third argument is true only for the instance DynamicNativeAdView.BUILDER itself,
        // compared by identity.
        this.placement = new StreamAdPlacement(StreamAdSource.getInstance(context, adUnitId), eventCallback,
                adViewBuilder == DynamicNativeAdView.BUILDER);
        this.translator = new AdPositions(adUnitStorage);
        this.loadable = new StreamAdSettingsLoadable(context, adUnitStorage,
                new HandshakeCall(adUnitId, NativeMediationAdapterRegistry.getAvailableAdapters(),
                        AdType.NATIVE, adUnitStorage, new HttpClient()));
        this.adViewBuilder = adViewBuilder;
        this.adEventCallback = eventCallback;
        // Runs last, once every field is set.
        registerObservers();
    }

    /**
     * Loads the unit's In-Feed settings, then fills the ad pool.
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAd() {
        // Made on first use and again after destroy(), so loadAd() still works after destroy().
        if (loader == null) {
            loader = new Loader("Belbelix_ListAdAdapter_Loader");
        }
        loader.startLoading(loadable, this);
    }

    /**
     * Releases the loader and clears the placed ads.
     */
    @UiThread
    public void destroy() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        // The placement is reset even when no loader was made.
        placement.reset();
    }

    @Override
    public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
        // This adapter's StreamAdSettingsLoadable is the only loadable it starts, hence the cast.
        // The pool settings go in before the slots are read.
        placement.applyPoolSettings(((StreamAdSettingsLoadable) loadable).getInFeedAdPoolSettings());
        // The slots come with the settings, so the positions are rebuilt from them now.
        placement.setTranslator(translator);
        // Ads are requested only once the settings and slots are in place.
        placement.loadAds();
    }

    /**
     * A canceled load reports nothing to the callback.
     */
    @Override
    public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException exception) {
        // The callback is optional; without it the failure goes unreported.
        if (adEventCallback != null) {
            adEventCallback.onStreamAdLoadFailed();
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        // The second value is one past the last visible row. Rows 3 to 6 on screen give 3 and 7.
        placement.setVisibleRange(firstVisibleItem, firstVisibleItem + visibleItemCount);
    }

    @Nullable
    @Override
    public View getPlacedView(final int position, @Nullable final View convertView, @Nullable final ViewGroup parent) {
        final NativeAdImpl nativeAd = placement.getAdAt(position);
        if (nativeAd == null) {
            // Null when the position holds no ad.
            return null;
        }
        // A recycled NativeAdView is reused. Any other convertView is replaced by a new view from
        // the builder.
        final NativeAdView adView = convertView instanceof NativeAdView
                ? (NativeAdView) convertView
                : adViewBuilder.createAdView(parent.getContext(), parent);
        nativeAd.renderAdView(adView);
        return adView;
    }

    @Override
    public int getAdjustedCount() {
        return placement.getTotalCount();
    }

    @Override
    public int getOriginalPosition(final int placedPosition) {
        return placement.getOriginalPosition(placedPosition);
    }

    @Override
    public int getPlacedViewTypeCount() {
        // All ads share one view type, so any recycled ad view fits any ad.
        return 1;
    }

    @Override
    public int getPlacedItemViewType(final int position) {
        return 1;
    }

    @Override
    public boolean isViewInstantiated(@Nullable final View convertView) {
        return convertView instanceof NativeAdView;
    }

    @Override
    public void registerPlacedDataSetObserver(@NonNull final DataSetObserver observer) {
        // The observer is told through the placement's listener whenever the placed ads change.
        placement.setListener(new StreamAdPlacement.Listener() {
            @Override
            public void onChanged() {
                observer.onChanged();
            }
        });
    }

    @Nullable
    @Override
    public Object getPlacedItem(final int position) {
        return placement.getAdAt(position);
    }

    @Override
    public long getPlacedItemId(final int position) {
        // Built from the ad object's identity and negated. A position without an ad gives 0, the
        // identity hash of null.
        return -System.identityHashCode(placement.getAdAt(position));
    }

    @Override
    public void setOriginalCount(final int originalCount) {
        // The wrapped adapter's count, without ads.
        placement.setItemCount(originalCount);
    }

    @Override
    public void onBindView(@NonNull final View view, final int viewPosition) {
    }

    @Override
    public boolean isPlacedPosition(final int position) {
        return placement.hasAdAt(position);
    }
}
