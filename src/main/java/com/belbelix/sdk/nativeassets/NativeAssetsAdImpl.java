package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.belbelix.sdk.adapters.ServerAdMediationAdapter;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.BaseAd;
import com.belbelix.sdk.base.BaseMediationAdapterListener;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.mediation.NativeAssetsAdapter;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.network.GetAdCall;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.util.Collections;
import java.util.List;

/**
 * Impl of {@link NativeAssetsAd}: the server's native ad, loaded through mediation, delivered as
 * assets.
 */
final class NativeAssetsAdImpl extends BaseAd implements NativeAssetsAd {

    @NonNull
    private final NativeAssetsConfig config;
    @NonNull
    private final NativeAssetsAdCallback callback;

    /**
     * Null until AssetsListener sees a known command load; until then the register methods only
     * log a warning.
     */
    @Nullable
    private NativeAssetsAdapter loadedAdapter;

    NativeAssetsAdImpl(@NonNull Context context, @NonNull String adUnitId,
                       @NonNull NativeAssetsConfig config, @NonNull NativeAssetsAdCallback callback) {
        // Native type with the interstitial size constant; the storage instance is keyed by ad
        // unit id and type.
        super(context, adUnitId, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL,
              Collections.<String>emptySet(), AdUnitStorage.getInstance(adUnitId, AdType.NATIVE));
        this.config = config;
        this.callback = callback;
    }

    @NonNull
    @Override
    protected MediationAdapter buildMediationAdapter(@NonNull final MediationCommand command) throws InvalidConfigurationException {
        // One listener per command, shared by every adapter built below. The assets adapter it
        // created last is the one that becomes loadedAdapter.
        final AssetsListener listener = new AssetsListener(command);
        return command.buildMediationAdapter(new MediationAdapterFactory() {
            @NonNull
            @Override
            public MediationAdapter build(@NonNull GetClientAdCommand clientAdCommand) throws InvalidConfigurationException {
                // Client-side networks cannot deliver assets, so such a command fails with a
                // configuration error.
                throw new InvalidConfigurationException("[NativeAssets] not supported on [" + clientAdCommand.getAdNetworkId() + "]");
            }

            @NonNull
            @Override
            public MediationAdapter build(@NonNull GetServerAdCommand serverAdCommand) throws InvalidConfigurationException {
                String requestData = serverAdCommand.getRequestData();
                // Both values are required; null or empty in either rejects the command before any
                // network call.
                if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(serverAdCommand.getMediationToken())) {
                    throw new InvalidConfigurationException("Not all mandatory parameters are present");
                }
                GetAdCall getAdCall = new GetAdCall(adUnitId, availableAdapters, AdType.NATIVE, bannerSize,
                        serverAdCommand.getMediationToken(), requestData, adUnitStorage, new HttpClient());
                // The server adapter fetches the ad first. Its show command then becomes an assets
                // adapter through the same listener.
                return new ServerAdMediationAdapter(context, serverAdCommand, new GetAdLoadable(context, getAdCall), listener) {
                    @NonNull
                    @Override
                    protected MediationAdapter initBelbelixAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
                        return listener.createAdapter(showAdCommand);
                    }
                };
            }

            @NonNull
            @Override
            public MediationAdapter build(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
                // A direct show command skips the server fetch and goes straight to an assets
                // adapter.
                return listener.createAdapter(showAdCommand);
            }
        });
    }

    @Override
    public void registerViewsForClick(@NonNull List<View> views) {
        if (loadedAdapter != null) {
            loadedAdapter.registerViewsForClick(views);
        } else {
            Logger.warn("Ad " + adUnitId + " is not loaded");
        }
    }

    @Override
    public void registerViewForImpression(@NonNull View view) {
        if (loadedAdapter == null) {
            Logger.warn("Ad " + adUnitId + " is not loaded");
            return;
        }
        // the view's tag holds the ad it is registered for
        Object previous = view.getTag(R.id.avo_nativeassets_ad);
        view.setTag(R.id.avo_nativeassets_ad, this);
        // Re-registering with the same ad needs no cross-clearing, because trackImpression below
        // clears this ad's own trackers.
        if (previous instanceof NativeAssetsAdImpl && previous != this
                && ((NativeAssetsAdImpl) previous).loadedAdapter != null) {
            ((NativeAssetsAdImpl) previous).loadedAdapter.clearImpressionTracking();
        }
        // trackImpression drops earlier trackers, so only the most recently registered view counts
        // for this ad.
        loadedAdapter.trackImpression(view, new StandaloneVisibilityChecker(), adUnitStorage.getImpressionOptions());
    }

    @Override
    protected void notifyOnAdLoaded() {
        // Nothing is delivered without a loaded adapter. The assets come from its ad data, which
        // holds the downloaded images.
        if (loadedAdapter != null) {
            callback.onAdLoaded(this, NativeAssets.from(loadedAdapter.getAdData().coreAdData));
        }
    }

    @Override
    protected void notifyOnAdFailed(@NonNull ResponseStatus responseStatus) {
        callback.onAdFailed(this, responseStatus);
    }

    @Override
    protected void notifyOnAdOpened() {
        callback.onAdOpened(this);
    }

    @Override
    protected void notifyOnAdClicked() {
        callback.onAdClicked(this);
    }

    @Override
    protected void notifyOnAdClosed() {
        // assets ads have nothing to close
    }

    /**
     * Remembers the assets adapter of its command, which becomes the loaded one.
     */
    private final class AssetsListener extends BaseMediationAdapterListener<NativeAssetsAdapter, NativeAssetsAdImpl> {

        @Nullable
        private NativeAssetsAdapter assetsAdapter;

        AssetsListener(@NonNull MediationCommand command) {
            super(NativeAssetsAdImpl.this, command);
        }

        @NonNull
        NativeAssetsAdapter createAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
            assetsAdapter = new NativeAssetsAdapter(context, showAdCommand,
                    new NativeAdResourceLoader(context, config.prefetchIcon, config.prefetchImage, config.prefetchAdChoiceIcon),
                    this);
            return assetsAdapter;
        }

        @Override
        protected void onBannerLoaded(@NonNull MediationCommand bannerLoadedCommand) {
            if (!isUnknownMediationCommand(bannerLoadedCommand)) {
                // Only a command this listener knows promotes its adapter. This is set before the
                // super call, so whatever that call leads to, notifyOnAdLoaded included, already
                // sees it.
                loadedAdapter = assetsAdapter;
            }
            super.onBannerLoaded(bannerLoadedCommand);
        }
    }
}
