package com.belbelix.sdk.nativeassets.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ViewImpressionTracker;
import com.belbelix.sdk.mediation.ViewImpressionTrackerManager;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.Callbacks;

import java.io.IOException;
import java.util.List;

/**
 * Mediation adapter of a server ad delivered as assets: loads its images, then tracks the views
 * the app registers. Once invalidated, every event is dropped.
 */
public class NativeAssetsAdapter implements MediationAdapter,
        NativeAdResourceLoader.Listener,
        ViewImpressionTracker.Listener,
        View.OnClickListener {

    @NonNull
    private final Context context;
    @NonNull
    private final NativeAdData nativeAdData;
    @NonNull
    private final Callbacks callbacks;
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    @NonNull
    private final MediationListener mediationListener;
    @NonNull
    private final ViewImpressionTrackerManager impressionTrackerManager = new ViewImpressionTrackerManager();

    @Nullable
    private AdData adData;
    /**
     * Set once by invalidateAd and never reset. After that, loads and all callbacks are ignored.
     */
    private boolean destroyed;

    public NativeAssetsAdapter(@NonNull Context context, @NonNull ShowAdCommand showAdCommand,
                               @NonNull NativeAdResourceLoader resourceLoader,
                               @NonNull MediationListener mediationListener) throws InvalidConfigurationException {
        // Without native data the command cannot describe an assets ad, so construction fails.
        if (showAdCommand.getNativeData() == null) {
            throw new InvalidConfigurationException("Received wrong data for native assets");
        }
        this.context = context;
        this.nativeAdData = showAdCommand.getNativeData();
        this.callbacks = showAdCommand.getCallbacks();
        this.resourceLoader = resourceLoader;
        this.mediationListener = mediationListener;
    }

    @Override
    public void loadAd() {
        if (!destroyed) {
            mediationListener.onStartLoad();
            // The loader gets a fresh copy of the server data, so downloaded images never alter
            // nativeAdData.
            resourceLoader.load(new AdData.Builder(nativeAdData.adData).build(), this);
        }
    }

    /**
     * @return the ad with its images, once loaded
     */
    @NonNull
    public AdData getAdData() {
        // Before the images load, this returns a new copy of the server data without drawables on
        // every call.
        return adData != null ? adData : new AdData.Builder(nativeAdData.adData).build();
    }

    public void trackImpression(@NonNull View view, @NonNull VisibilityChecker visibilityChecker,
                                @NonNull ImpressionOptions impressionOptions) {
        // Clearing first means only the latest view is tracked.
        impressionTrackerManager.clear();
        impressionTrackerManager.add(view, this, impressionOptions, visibilityChecker);
    }

    public void clearImpressionTracking() {
        impressionTrackerManager.clear();
    }

    public void registerViewsForClick(@NonNull List<View> views) {
        for (View view : views) {
            if (view != null) {
                // This replaces any click listener the view already had.
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull AdData adData) {
        if (!destroyed) {
            this.adData = adData;
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        if (!destroyed) {
            MediationLogger.LOGGER.error("[Belbelix] failed to load images", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void recordImpression(@NonNull View view) {
        if (!destroyed) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    @Override
    public void onClick(View view) {
        if (!destroyed) {
            // The click is reported before the destination opens.
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            nativeAdData.openDestinationUrl(context);
        }
    }

    @Override
    public void invalidateAd() {
        destroyed = true;
        // The image load is released as well; any result that still arrives is dropped by the
        // destroyed check.
        resourceLoader.release();
        impressionTrackerManager.clear();
    }

    @Override
    public void onActivityPaused() {
        // do nothing
    }

    @Override
    public void onActivityResumed() {
        // do nothing
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }
}
