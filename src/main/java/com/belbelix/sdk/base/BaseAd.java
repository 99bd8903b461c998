package com.belbelix.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.MediationLoadable;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;

/**
 * An ad that asks the server which networks to try, then tries their commands in order until one
 * adapter loads.
 */
public abstract class BaseAd implements Ad, ActivityPausedCallback, ActivityResumedCallback {

    /**
     * Handler on the main looper for subclasses that post work to the UI thread.
     */
    @NonNull
    protected static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * IDLE -> LOADING -> READY or FAILED; DESTROYED is final.
     */
    public enum AdState {
        IDLE, LOADING, READY, FAILED, DESTROYED
    }

    /**
     * Random for each instance, so two ads of the same unit still have distinct ids.
     */
    @NonNull
    public final String id = UUID.randomUUID().toString();

    @NonNull
    protected final Context context;
    @NonNull
    protected final String adUnitId;
    @NonNull
    protected final AdType adType;
    @NonNull
    protected final BannerSize bannerSize;
    @NonNull
    protected final Set<String> availableAdapters;
    @NonNull
    protected final AdUnitStorage adUnitStorage;

    @NonNull
    protected AdState adState = AdState.IDLE;

    /**
     * The adapter of the loaded ad.
     */
    @Nullable
    public MediationAdapter adapter;

    /**
     * The adapter still loading.
     */
    @Nullable
    protected MediationAdapter newAdapter;

    @Nullable
    MediationCommand command;
    /**
     * Commands of the loaded adapter and of the one still loading; adapter callbacks are matched
     * to them by identity.
     */
    @Nullable
    MediationCommand newCommand;

    @NonNull
    private final ArrayDeque<MediationCommand> commands = new ArrayDeque<>();
    /**
     * This stays ERROR once any command of the current round errors and decides whether an
     * exhausted round reports ERROR or EMPTY.
     */
    @NonNull
    private AdapterStatus lastStatus = AdapterStatus.EMPTY;
    @Nullable
    private Loader mediationLoader;

    protected BaseAd(@NonNull Context context, @NonNull String adUnitId, @NonNull AdType adType,
                     @NonNull BannerSize bannerSize, @NonNull Set<String> availableAdapters,
                     @NonNull AdUnitStorage adUnitStorage) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.bannerSize = bannerSize;
        this.availableAdapters = availableAdapters;
        this.adUnitStorage = adUnitStorage;
    }

    @NonNull
    @UiThread
    protected abstract MediationAdapter buildMediationAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException;

    protected abstract void notifyOnAdLoaded();

    protected abstract void notifyOnAdFailed(@NonNull ResponseStatus responseStatus);

    protected abstract void notifyOnAdOpened();

    protected abstract void notifyOnAdClicked();

    protected abstract void notifyOnAdClosed();

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        // READY alone is not enough; an adapter must also be present.
        return adState == AdState.READY && adapter != null;
    }

    /**
     * A load already running or a destroyed ad ignores the call.
     */
    @UiThread
    public void loadAd() {
        // From READY or FAILED this starts a new round, and the current ad stays usable until a
        // new adapter replaces it.
        if (adState != AdState.LOADING && adState != AdState.DESTROYED) {
            loadMediation();
        }
    }

    @UiThread
    public void loadMediation() {
        // No state check here; loadAd is the guarded entry point.
        adState = AdState.LOADING;
        // The loader is reused between rounds; after clear releases it, the next round creates a
        // new one.
        if (mediationLoader == null) {
            mediationLoader = new Loader("Belbelix_Loader_Mediation");
        }
        mediationLoader.startLoading(
                new MediationLoadable(adUnitId, availableAdapters, adType, bannerSize, new HttpClient()),
                mediationCallback);
    }

    @NonNull
    private final Loader.Callback mediationCallback = new Loader.Callback() {
        @Override
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            MediationResponse response = ((MediationLoadable) loadable).getResult();
            if (response != null) {
                loadMediationSuccess(response);
            } else {
                loadMediationFailure(ResponseStatus.ERROR);
            }
        }

        @Override
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            loadMediationFailure(ResponseStatus.EMPTY);
        }

        @Override
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            // Server errors are logged by message only; other I/O errors are logged with their
            // stack trace.
            if (exception instanceof ServerException) {
                Logger.error(exception.getMessage());
            } else {
                Logger.error(exception.getMessage(), exception);
            }
            loadMediationFailure(ResponseStatus.ERROR);
        }
    };

    protected void loadMediationSuccess(@NonNull MediationResponse mediationResponse) {
        // Results arriving after clear or destroy have left LOADING are dropped.
        if (adState != AdState.LOADING) {
            return;
        }
        // An adapter still loading from an earlier round is invalidated before the new commands
        // start.
        if (newAdapter != null) {
            newAdapter.invalidateAd();
            newAdapter = null;
        }
        commands.clear();
        commands.addAll(mediationResponse.getCommands());
        // Reset so errors from an earlier round do not decide this round's status.
        lastStatus = AdapterStatus.EMPTY;
        loadNextCommand();
    }

    protected void loadMediationFailure(@NonNull ResponseStatus responseStatus) {
        if (adState != AdState.LOADING) {
            return;
        }
        commands.clear();
        newCommand = null;
        // A failed reload keeps the earlier ad, so the state returns to READY, yet the failure is
        // still reported.
        adState = adapter != null ? AdState.READY : AdState.FAILED;
        notifyOnAdFailed(responseStatus);
    }

    /**
     * Builds and loads the adapter of the next command; a command that cannot be built is skipped,
     * and an empty waterfall fails the load.
     */
    private void loadNextCommand() {
        MediationCommand next;
        // Unbuildable commands are skipped in this loop, e.g. with commands [A, B] where A fails
        // to build, A is logged, lastStatus becomes ERROR and B loads.
        while ((next = commands.poll()) != null) {
            try {
                newAdapter = buildMediationAdapter(next);
            } catch (InvalidConfigurationException e) {
                Logger.warn("Skipping [" + next.getAdNetworkId() + "]: " + e.getMessage());
                lastStatus = AdapterStatus.ERROR;
                continue;
            }
            // Set only after a successful build, so callbacks are accepted only for the command
            // actually loading.
            newCommand = next;
            newAdapter.loadAd();
            return;
        }
        // An empty command list from the server ends as EMPTY.
        loadMediationFailure(lastStatus == AdapterStatus.ERROR ? ResponseStatus.ERROR : ResponseStatus.EMPTY);
    }

    void onAdapterLoaded(@NonNull MediationCommand loadedCommand) {
        // The identity check drops late callbacks from adapters of abandoned attempts or earlier
        // rounds.
        if (adState != AdState.LOADING || loadedCommand != newCommand) {
            return;
        }
        // The old adapter is invalidated only when a different adapter replaces it.
        if (adapter != null && adapter != newAdapter) {
            adapter.invalidateAd();
        }
        adapter = newAdapter;
        command = loadedCommand;
        newAdapter = null;
        newCommand = null;
        // The first adapter to load wins; the remaining commands are discarded.
        commands.clear();
        adState = AdState.READY;
        notifyOnAdLoaded();
    }

    void onAdapterFailed(@NonNull MediationCommand failedCommand, @NonNull AdapterStatus status) {
        if (adState != AdState.LOADING || failedCommand != newCommand) {
            return;
        }
        // Only ERROR is recorded, so an EMPTY result never hides an earlier error.
        if (status == AdapterStatus.ERROR) {
            lastStatus = status;
        }
        if (newAdapter != null) {
            newAdapter.invalidateAd();
            newAdapter = null;
        }
        newCommand = null;
        loadNextCommand();
    }

    void onAdapterShown(@NonNull MediationCommand shownCommand) {
        // Only events from the loaded ad's command reach the listener; events from a command still
        // loading are ignored.
        if (shownCommand == command) {
            notifyOnAdOpened();
        }
    }

    void onAdapterClicked(@NonNull MediationCommand clickedCommand) {
        if (clickedCommand == command) {
            notifyOnAdClicked();
        }
    }

    void onAdapterClosed(@NonNull MediationCommand closedCommand) {
        if (closedCommand == command) {
            notifyOnAdClosed();
        }
    }

    boolean isKnownCommand(@NonNull MediationCommand mediationCommand) {
        return mediationCommand == command || mediationCommand == newCommand;
    }

    /**
     * Drops a load in progress but keeps the loaded ad.
     */
    public void clear() {
        commands.clear();
        newCommand = null;
        if (newAdapter != null) {
            newAdapter.invalidateAd();
            newAdapter = null;
        }
        if (mediationLoader != null) {
            mediationLoader.release();
            mediationLoader = null;
        }
        // An interrupted load returns to READY if an ad remains and to IDLE otherwise, never
        // FAILED, and no failure is reported.
        if (adState == AdState.LOADING) {
            adState = adapter != null ? AdState.READY : AdState.IDLE;
        }
    }

    @Override
    public void destroy() {
        // clear first drops the loader and the loading adapter, then the loaded adapter goes.
        clear();
        if (adapter != null) {
            adapter.invalidateAd();
            adapter = null;
        }
        command = null;
        adState = AdState.DESTROYED;
    }

    @Override
    public void onActivityPaused() {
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

    public void onActivityDestroyed() {
        // The adapter hears onActivityDestroyed before destroy invalidates and drops it.
        if (adapter != null) {
            adapter.onActivityDestroyed();
        }
        destroy();
    }
}
