package com.belbelix.sdk.base;

import android.support.annotation.NonNull;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.network.TrackingRequest;

import java.util.List;

/**
 * Routes the events of the adapter built for one command to its ad, and fetches the tracking URLs
 * the events carry. The impression is reported once per loaded banner.
 */
public class BaseMediationAdapterListener<A extends MediationAdapter, T extends BaseAd> implements MediationListener {

    @NonNull
    protected final T ad;
    @NonNull
    protected final MediationCommand mediationCommand;

    /**
     * Cleared on every load, so each loaded banner reports its impression at most once, whether a
     * show or a click comes first.
     */
    private boolean impressionReported;

    public BaseMediationAdapterListener(@NonNull T ad, @NonNull MediationCommand mediationCommand) {
        this.ad = ad;
        this.mediationCommand = mediationCommand;
    }

    @Override
    public void onStartLoad() {
        Logger.debug("Loading ad from [" + mediationCommand.getAdNetworkId() + "]");
    }

    @Override
    public void onBannerLoaded() {
        onBannerLoaded(mediationCommand);
    }

    protected void onBannerLoaded(@NonNull MediationCommand bannerLoadedCommand) {
        impressionReported = false;
        ad.onAdapterLoaded(bannerLoadedCommand);
    }

    @Override
    public void onFailedToLoad(@NonNull AdapterStatus status) {
        ad.onAdapterFailed(mediationCommand, status);
    }

    @Override
    public void onBannerShow(@NonNull List<String> impressionUrls) {
        // Events for a command the ad does not know are dropped, both the tracking fetch and the
        // callback to the ad.
        if (!isUnknownMediationCommand(mediationCommand) && !impressionReported) {
            impressionReported = true;
            TrackingRequest.fetch(impressionUrls);
            ad.onAdapterShown(mediationCommand);
        }
    }

    @Override
    public void onBannerClicked(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls) {
        if (!isUnknownMediationCommand(mediationCommand)) {
            // A click first counts as a show, so a click with no show event before it still
            // fetches the impression URLs, still only once.
            onBannerShow(impressionUrls);
            TrackingRequest.fetch(clickUrls);
            ad.onAdapterClicked(mediationCommand);
        }
    }

    @Override
    public void onBannerClose() {
        if (!isUnknownMediationCommand(mediationCommand)) {
            ad.onAdapterClosed(mediationCommand);
        }
    }

    protected boolean isUnknownMediationCommand(@NonNull MediationCommand command) {
        return !ad.isKnownCommand(command);
    }
}
