/*
 * Runs the base mediation load for a native ad unit, and in dynamic-template mode fetches a layout
 * template alongside it, so that onAdLoaded reaches the callback only once both the ad and a
 * template with a layout are ready. Each mediation command gets its own listener and an inner
 * factory that builds a client-network, server-fetched or direct-show adapter. Rendering inflates
 * the stored template into a dynamic view, puts a fullscreen view in a dialog, then hands the view
 * to the current adapter. The template loader is created lazily and released on destroy.
 */
package com.belbelix.sdk.nativead;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.BaseAd;
import com.belbelix.sdk.base.BaseMediationAdapterListener;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.DeviceUtils;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.adapter.NativeAdAdapter;
import com.belbelix.sdk.nativead.adapter.ServerNativeAdAdapter;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable.ResourceListener;
import com.belbelix.sdk.network.DynamicLayoutTemplateLoadable;
import com.belbelix.sdk.network.GetAdCall;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.VideoReportApiRequest;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;
import com.belbelix.sdk.user.UserDataStorage;

import java.io.IOException;

/**
 * Impl of {@link NativeAd}.
 */
public class NativeAdImpl extends BaseAd implements NativeAd {

    /*
     * Unique id reported by the adapter of the loaded ad.
     */
    public int uniqueId;

    /**
     * Applied to a caller-supplied view by renderAdView(NativeAdView) before rendering; when null
     * the view keeps its own attributes.
     */
    @Nullable
    private NativeAdView.Attributes adViewAttributes;

    /**
     * Used only by the no-argument renderAdView; when null that method logs and returns null.
     */
    @Nullable
    private NativeAdView.Builder adViewBuilder;

    /**
     * Copied from the mediation response in loadMediationSuccess before the base class handles it,
     * then passed to every adapter the factory builds.
     */
    @VisibleForTesting
    boolean nativeVideoAllowed;

    /**
     * Default checker for renderAdView(NativeAdView); renderWithVisibility lets a caller pass a
     * different one.
     */
    @NonNull
    private final VisibilityChecker visibilityChecker;

    /**
     * Passed to show-command and server-command adapters; client-network adapters are built
     * without it.
     */
    @Nullable
    private final ResourceListener phasedListener;

    /**
     * When true, loadMediation also fetches the template and notifyOnAdLoaded holds back
     * onAdLoaded until it is stored.
     */
    private boolean dynamicTemplate;
    /**
     * Created on first use by getTemplateLoader, then released and nulled in destroy.
     */
    @Nullable
    private Loader templateLoader;

    /**
     * Built once and reused by every later template load, including after destroy drops the
     * loader.
     */
    @Nullable
    private Loader.Loadable templateLoadable;

    /**
     * Set in loadMediation when the stored template is missing or invalid, and cleared only when
     * the loader delivers a template; while true, notifyOnAdLoaded returns without reporting.
     */
    private boolean templateLoading;

    @Nullable
    private NativeAdCallback callback;

    /**
     * Chooses clear() over the base destroy() when the ad is destroyed; the template loader is
     * released either way.
     */
    boolean clearOnDestroy;

    @Override
    @NonNull
    @UiThread
    protected MediationAdapter buildMediationAdapter(@NonNull MediationCommand command) throws InvalidConfigurationException {
        return createAdapter(command);
    }

    NativeAdImpl(@NonNull Context context, @NonNull String adUnitId,
                 @Nullable NativeAdView.Builder adViewBuilder, @Nullable NativeAdView.Attributes adViewAttributes,
                 @NonNull VisibilityChecker visibilityChecker, @Nullable ResourceListener phasedListener,
                 boolean dynamicTemplate) {
        // Native ads always use the interstitial banner size and the storage looked up by this
        // ad-unit id and the native type, which is where the dynamic template is read and written.
        super(context, adUnitId, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL,
              NativeMediationAdapterRegistry.getAvailableAdapters(),
              AdUnitStorage.getInstance(adUnitId, AdType.NATIVE));

        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.visibilityChecker = visibilityChecker;
        this.phasedListener = phasedListener;
        this.dynamicTemplate = dynamicTemplate;
    }

    @UiThread
    public void renderWithVisibility(@NonNull NativeAdView nativeAdView, @NonNull VisibilityChecker visibilityChecker) {
        // Without a ready ad and an adapter, only a log line is written and the view is left as it
        // is.
        if (isReady() && adapter != null) {

            // A dynamic view is rebuilt from the stored template before the adapter binds to it,
            // so a missing template stops here before any adapter call.
            if (nativeAdView instanceof DynamicNativeAdView) {
                if (nativeAdView.getChildCount() > 0) {
                    // Clear views left from a previous inflation.
                    nativeAdView.removeAllViews();
                }
                DynamicLayoutTemplate dynamicLayoutTemplate = adUnitStorage.getDynamicLayoutTemplate();
                if (dynamicLayoutTemplate == null) {
                    Logger.error("Can't show ad ID: " + adUnitId + ". Dynamic template it's not ready. State is " + adState);
                    return;
                }
                ((DynamicNativeAdView) nativeAdView).inflate(nativeAdView.getContext(), dynamicLayoutTemplate);
            }
            // The fullscreen view is put into a shown dialog first, then the adapter renders into
            // it.
            if (nativeAdView instanceof FullscreenNativeAdView) {
                showFullscreen((FullscreenNativeAdView) nativeAdView);
            }

            ((NativeMediationAdapter) adapter).renderAdView(nativeAdView, visibilityChecker, adUnitStorage.getImpressionOptions());
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + adState);
        }
    }

    @Override
    @UiThread
    public void renderAdView(@NonNull NativeAdView nativeAdView) {
        // Attributes go on before rendering, so the adapter draws with them.
        if (adViewAttributes != null) {
            nativeAdView.setAttributes(adViewAttributes);
        }
        renderWithVisibility(nativeAdView, visibilityChecker);
    }

    @Nullable
    @Override
    @UiThread
    public NativeAdView renderAdView() {
        NativeAdView adView = null;
        if (adViewBuilder != null) {
            // The created view is returned even when rendering was skipped because the ad was not
            // ready.
            adView = adViewBuilder.createAdView(getContext(), null);
            renderAdView(adView);
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". No NativeAdView.Builder defined");
        }
        return adView;
    }

    @Nullable
    @Override
    public NativeAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(@Nullable NativeAdCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public NativeAdView.Attributes getAdViewAttributes() {
        return adViewAttributes;
    }

    @Nullable
    @Override
    public NativeAdView.Builder getAdViewBuilder() {
        return adViewBuilder;
    }

    @UiThread
    @Override
    public void loadMediation() {
        // The base mediation load starts first; the template fetch then runs alongside it.
        super.loadMediation();

        if (dynamicTemplate) {
            DynamicLayoutTemplate dynamicLayoutTemplate = adUnitStorage.getDynamicLayoutTemplate();
            // A stored valid template skips the fetch and leaves the flag false. Example: stored
            // template invalid, so the flag is true and a fetch starts; if the ad loads first,
            // notifyOnAdLoaded returns early, then onLoadCompleted clears the flag and calls it
            // again, which now reports.
            templateLoading = dynamicLayoutTemplate == null || !dynamicLayoutTemplate.isValid();
            if (templateLoading) {
                getTemplateLoader().startLoading(getTemplateLoadable(), loaderCallback);
            }
        }
    }

    @Override
    public void destroy() {
        if (clearOnDestroy) {
            clear();
        } else {
            super.destroy();
        }

        // Only the loader is dropped; templateLoadable stays, so a later loadMediation makes a new
        // loader around the same loadable.
        if (templateLoader != null) {
            templateLoader.release();
            templateLoader = null;
        }
    }

    @Override
    protected void loadMediationSuccess(@NonNull MediationResponse mediationResponse) {
        nativeVideoAllowed = mediationResponse.isNativeVideoAllowed();
        super.loadMediationSuccess(mediationResponse);
    }

    @NonNull
    @UiThread
    protected NativeMediationAdapter createAdapter(@NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
        // A new listener per command keeps the video-completed flag separate for each command's
        // adapter.
        NativeMediationListener listener =
                new VideoCompletionListener(mediationCommand);
        AdapterFactory adapterFactory = new AdapterFactory(listener);
        return mediationCommand.buildMediationAdapter(adapterFactory);
    }

    @Override
    protected void notifyOnAdLoaded() {
        // This is called from two places, the ad load finishing and the template load finishing;
        // whichever comes second passes this check, so onAdLoaded fires only after both are ready.
        // A stored template being reloaded counts as not ready.
        if (dynamicTemplate) {
            DynamicLayoutTemplate dynamicLayoutTemplate = adUnitStorage.getDynamicLayoutTemplate();
            if (templateLoading || dynamicLayoutTemplate == null || !dynamicLayoutTemplate.hasLayout() || !isReady()) {
                // Wait until both the template and the ad are ready
                return;
            }
        }
        if (adapter != null) {
            // The unique id is read before a successful load is reported, and it keeps its old
            // value when there is no adapter.
            this.uniqueId = ((NativeMediationAdapter) adapter).getUniqueId();
        }

        if (callback != null) {
            callback.onAdLoaded(this);
        }
    }

    /**
     * Failures go straight to the callback; unlike onAdLoaded they are not held back for the
     * template.
     */
    @Override
    protected void notifyOnAdFailed(@NonNull ResponseStatus responseStatus) {
        if (callback != null) {
            callback.onAdFailed(this, responseStatus);
        }
    }

    @Override
    protected void notifyOnAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    protected void notifyOnAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    protected void notifyOnAdClosed() {
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    //region dynamic template
    @NonNull
    private Loader getTemplateLoader() {
        if (templateLoader == null) {
            // The string passed here is the name given to the loader.
            templateLoader = new Loader("Belbelix_Loader_DynamicTemplate");
        }

        return templateLoader;
    }

    @NonNull
    private Loader.Loadable getTemplateLoadable() {
        if (templateLoadable == null) {
            // The handshake call and the template loadable each get their own HttpClient, built
            // with true and false respectively; both are made once along with the loadable.
            HandshakeCall handshakeCall = new HandshakeCall(adUnitId, availableAdapters,
                                                            AdType.NATIVE, adUnitStorage,
                                                            new HttpClient(true));
            templateLoadable = new DynamicLayoutTemplateLoadable(context, adUnitId, adUnitStorage, handshakeCall,
                                                                 new HttpClient(false));
        }

        return templateLoadable;
    }

    @NonNull
    private final Loader.Callback loaderCallback = new Loader.Callback() {
        @UiThread
        @Override
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // A null result counts as an error. A non-null template is stored for the ad unit, the
            // flag is cleared, and notifyOnAdLoaded is re-run, which reports only if the ad itself
            // is also ready.
            DynamicLayoutTemplate template = ((DynamicLayoutTemplateLoadable) loadable).getResult();
            if (template != null) {
                adUnitStorage.setDynamicLayoutTemplate(template);
                templateLoading = false;
                notifyOnAdLoaded();
            } else {
                failLoading(ResponseStatus.ERROR);
            }
        }

        @UiThread
        @Override
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            // A canceled template load fails the whole ad with EMPTY.
            failLoading(ResponseStatus.EMPTY);
        }

        @UiThread
        @Override
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            // Server errors are logged by message alone, other I/O errors with their stack trace;
            // both fail the ad with ERROR.
            if (exception instanceof ServerException) {
                Logger.error(exception.getMessage());
            } else {
                Logger.error(exception.getMessage(), exception);
            }
            failLoading(ResponseStatus.ERROR);
        }
    };
    //endregion

    private void notifyOnAdCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

    /**
     * A template failure fails the whole load through the base failure path, then interrupts the
     * adapter still loading in newAdapter, if any.
     */
    private void failLoading(@NonNull ResponseStatus responseStatus) {
        loadMediationFailure(responseStatus);
        if (newAdapter != null) {
            ((NativeMediationAdapter) newAdapter).interruptLoadAd();
        }
    }

    private void showFullscreen(@NonNull FullscreenNativeAdView fullscreenNativeAdView) {

        // The dialog uses the platform's translucent, untitled fullscreen theme and fills it with
        // the given view.
        final Dialog dialog = new Dialog(context,
                                         android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Any dismissal, whether from the close button or otherwise, tells the current adapter it
        // was closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(@NonNull DialogInterface dialog) {
                if (adapter != null) {
                    ((NativeMediationAdapter) adapter).onClose();
                }
            }
        });

        dialog.addContentView(fullscreenNativeAdView,
                              new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fullscreenNativeAdView.setCloseBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(@NonNull View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Prints toString() plus the identity hash in hex; a Dumpable adapter is then dumped with
        // the prefix indented by two more spaces.
        pw.println(prefix + "NativeAd (" + this.toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        if (adapter instanceof Dumpable) {
            Dumpable dumpableAdapter = (Dumpable) adapter;
            dumpableAdapter.dump(pw, prefix + "  ");
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "id:" + id + ", state:" + adState;
    }

    @Override
    public void reloadAd() {
        // Reloading just starts a fresh loadAd.
        loadAd();
    }

    @VisibleForTesting
    class AdapterFactory extends MediationAdapterFactory {

        @NonNull
        private final NativeMediationListener listener;

        private AdapterFactory(@NonNull NativeMediationListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public MediationAdapter build(@NonNull GetClientAdCommand clientAdCommand) throws InvalidConfigurationException {
            return createClientAdapter(clientAdCommand);
        }

        @NonNull
        @Override
        public MediationAdapter build(@NonNull GetServerAdCommand serverAdCommand) throws InvalidConfigurationException {
            return createServerAdapter(serverAdCommand);
        }

        @NonNull
        @Override
        public MediationAdapter build(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
            return createShowAdapter(showAdCommand);
        }

        @NonNull
        public NativeMediationAdapter createClientAdapter(@NonNull GetClientAdCommand clientAdCommand) throws
                InvalidConfigurationException {

            // Client-network requests carry the stored user profile, the interstitial size, the
            // device location and the network settings from the command.
            AdRequestData adRequestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceUtils.getLocation(context.getApplicationContext()))
                    .setServerParameters(clientAdCommand.getAdNetworkSettings())
                    .build();

            // The registry chooses the adapter class by the command's network id.
            return NativeMediationAdapterRegistry.build(
                    clientAdCommand.getAdNetworkId(), context, adRequestData,
                    nativeVideoAllowed, listener, MediationLogger.LOGGER);
        }

        @NonNull
        public NativeMediationAdapter createShowAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {

            // Built straight from the native data and callbacks carried in the command; no request
            // is made here.
            return new NativeAdAdapter(context, showAdCommand.getNativeData(),
                                       showAdCommand.getCallbacks(), nativeVideoAllowed, phasedListener, listener, MediationLogger.LOGGER);
        }

        @NonNull
        public NativeMediationAdapter createServerAdapter(@NonNull GetServerAdCommand serverAdCommand) throws InvalidConfigurationException {

            String requestData = serverAdCommand.getRequestData();
            String mediationToken = serverAdCommand.getMediationToken();
            // TextUtils.isEmpty is true for both null and "", so a missing or empty request data
            // or token makes this throw instead of building an adapter.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }

            // The get-ad request repeats the unit id, native type, interstitial size and this
            // command's token and request data; the loadable wrapping it is handed to the server
            // adapter to run.
            GetAdCall getAdCall = new GetAdCall(adUnitId, NativeMediationAdapterRegistry.getAvailableAdapters(), AdType.NATIVE,
                                                BannerSize.BANNER_SIZE_INTERSTITIAL, mediationToken, requestData, adUnitStorage,
                                                new HttpClient());

            GetAdLoadable getAdLoadable = new GetAdLoadable(context, getAdCall);

            return new ServerNativeAdAdapter(context, serverAdCommand, nativeVideoAllowed, getAdLoadable, phasedListener, listener,
                                             MediationLogger.LOGGER);
        }
    }

    private final class VideoCompletionListener extends BaseMediationAdapterListener<NativeMediationAdapter, NativeAdImpl> implements
            NativeMediationListener {

        /**
         * True once completion was reported for the banner loaded last; reset in onBannerLoaded.
         */
        private boolean videoCompleted;

        /**
         * Constructor.
         *
         * @param command The used {@link MediationCommand}
         */
        private VideoCompletionListener(@NonNull MediationCommand command) {
            super(NativeAdImpl.this, command);
        }

        @Override
        protected void onBannerLoaded(@NonNull MediationCommand bannerLoadedCommand) {
            super.onBannerLoaded(bannerLoadedCommand);

            // Cleared on every loaded banner, so each new banner can report one completion.
            videoCompleted = false;
        }

        @Override
        public final void onVideoComplete() {
            // Completions for an unknown command are ignored.
            if (!isUnknownMediationCommand(mediationCommand)) {
                reportVideoComplete(mediationCommand);
            }
        }

        @CallSuper
        final void reportVideoComplete(@NonNull final MediationCommand command) {
            // Only the first completion per loaded banner is reported; repeats are dropped until
            // the next banner loads.
            if (!videoCompleted) {
                videoCompleted = true;

                Logger.info(
                        String.format("Ad video from [%s] network is completed: ", command.getAdNetworkId()));

                final String token = command.getMediationToken();
                Logger.debug("With token: " + token);

                // Posted to the UI handler, so onAdCompleted runs on that handler's thread
                // whatever thread reported the completion.
                UI_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyOnAdCompleted();
                    }
                });

                // Sends a completion report for this unit and network, using the application
                // context.
                new VideoReportApiRequest()
                        .withAdUnitId(adUnitId)
                        .withAvailableAdapters(availableAdapters)
                        .withBannerType(AdType.NATIVE)
                        .withAdNetworkId(command.getAdNetworkId())
                        .withMediationToken(command.getMediationToken())
                        .post(NativeAdImpl.this.context.getApplicationContext());
            }
        }
    }

}
