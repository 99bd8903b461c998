package com.belbelix.sdk.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.parsers.MediationResponse;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Gets the ad of a server command, then loads it through the inner adapter the subclass builds
 * from the reply. A reply without an ad fails with EMPTY, a failed request with ERROR.
 */
public abstract class ServerAdMediationAdapter implements MediationAdapter {

    @NonNull
    protected final Context context;
    @NonNull
    protected final GetServerAdCommand getServerAdCommand;
    @NonNull
    protected final MediationListener mediationListener;
    @NonNull
    private final GetAdLoadable getAdLoadable;

    @Nullable
    protected MediationAdapter adapter;

    /**
     * This flag only goes from false to true; once it is set, loadAd, interruptLoadAd and all
     * loader callbacks do nothing.
     */
    protected boolean isDestroyed;

    @Nullable
    private Loader loader;

    protected ServerAdMediationAdapter(@NonNull Context context, @NonNull GetServerAdCommand getServerAdCommand,
                                       @NonNull GetAdLoadable getAdLoadable, @NonNull MediationListener mediationListener) {
        this.context = context;
        this.getServerAdCommand = getServerAdCommand;
        this.getAdLoadable = getAdLoadable;
        this.mediationListener = mediationListener;
    }

    @NonNull
    protected abstract MediationAdapter initBelbelixAdapter(@NonNull ShowAdCommand showAdCommand)
            throws InvalidConfigurationException;

    @UiThread
    @Override
    public void loadAd() {
        if (!isDestroyed) {
            loader = new Loader("Belbelix_Loader_GetAd");
            loader.startLoading(getAdLoadable, callback);
        }
    }

    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating first sets isDestroyed, so later loader callbacks stay silent and this
            // failure is the only one reported.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        // It is set before the release, so any callback arriving afterwards is ignored.
        isDestroyed = true;
        if (loader != null) {
            loader.release();
            loader = null;
        }
        if (adapter != null) {
            adapter.invalidateAd();
        }
    }

    @Override
    public void onActivityPaused() {
        // Lifecycle calls reach the inner adapter only after the reply has built one.
        if (adapter != null) {
            adapter.onActivityPaused();
        }
    }

    @Override
    public void onActivityResumed() {
        if (adapter != null) {
            adapter.onActivityResumed();
        }
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @NonNull
    private final Loader.Callback callback = new Loader.Callback() {
        @Override
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The result is read before the destroyed check and dropped if the adapter was
            // invalidated meanwhile.
            JSONObject reply = getAdLoadable.getResult();
            if (isDestroyed) {
                return;
            }
            // A missing reply or one without an "ad" object counts as EMPTY, not ERROR.
            if (reply == null || reply.optJSONObject("ad") == null) {
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                return;
            }
            try {
                // The inner adapter is stored before it loads, so invalidateAd and lifecycle calls
                // reach it during the load.
                adapter = initBelbelixAdapter(MediationResponse.parseShowAdCommand(
                        getServerAdCommand.getAdNetworkId(), getServerAdCommand.getMediationToken(), reply));
            } catch (InvalidConfigurationException e) {
                Logger.error("Bad ad reply: " + e.getMessage());
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                return;
            }
            // This class reports only failures; success is left to the inner adapter.
            adapter.loadAd();
        }

        @Override
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            // A cancelled request counts as EMPTY.
            if (!isDestroyed) {
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
            }
        }

        @Override
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            if (!isDestroyed) {
                Logger.error(exception.getMessage());
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        }
    };
}
