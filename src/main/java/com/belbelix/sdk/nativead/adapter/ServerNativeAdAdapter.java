/*
 * Native-ad variant of the server mediation adapter: it builds a NativeAdAdapter from the
 * ShowAdCommand's native data and callbacks and forwards rendering, clearing and the video phase
 * calls to it through the inherited adapter field. Each forwarding call is skipped while adapter
 * is null, and isVideoAvailable then answers false. videoAllowed, the phased listener and the
 * logger are kept here only to be passed to the inner adapter.
 */
package com.belbelix.sdk.nativead.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.adapters.ServerAdMediationAdapter;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.belbelix.sdk.network.GetAdLoadable;

public class ServerNativeAdAdapter extends ServerAdMediationAdapter
        implements NativeMediationAdapter, PhasedLoadable {

    private final boolean videoAllowed;
    @NonNull
    private final MediationLogger mediationLogger;
    @Nullable
    private final ResourceListener phasedListener;

    public ServerNativeAdAdapter(@NonNull Context context,
            @NonNull GetServerAdCommand getServerAdCommand,
            boolean isVideoAllowed,
            @NonNull GetAdLoadable getAdLoader,
            @Nullable ResourceListener phasedListener,
            @NonNull NativeMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger) {
        super(context, getServerAdCommand, getAdLoader, mediationListener);
        this.mediationLogger = mediationLogger;
        this.videoAllowed = isVideoAllowed;
        // May be null, in which case the inner adapter acts as its own phased listener.
        this.phasedListener = phasedListener;
    }

    /**
     * The cast expects adapter to hold the NativeAdAdapter built by createNativeAdapter; before
     * that, rendering does nothing.
     */
    @UiThread
    @Override
    public void renderAdView(@NonNull final NativeAdView nativeAdView,
            @NonNull final VisibilityChecker visibilityChecker,
            @NonNull ImpressionOptions impressionOptions) {
        //noinspection ConstantConditions
        if (adapter != null) {
            ((NativeAdAdapter) adapter).renderAdView(nativeAdView, visibilityChecker, impressionOptions);
        }
    }

    @Override
    public void clear() {
        //noinspection ConstantConditions
        if (adapter != null) {
            ((NativeAdAdapter) adapter).clear();
        }
    }

    @Override
    protected MediationAdapter initBelbelixAdapter(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        // Missing native data in the command surfaces here as InvalidConfigurationException from
        // the inner constructor.
        return createNativeAdapter(showAdCommand);
    }

    @Override
    public int getUniqueId() {
        return NativeMediationAdapterRegistry.BELBELIX_NATIVE_UNIQUE_ID;
    }

    @Override
    public void checkVideo(@NonNull ResourceListener phasedListener) {
        //noinspection ConstantConditions
        if (adapter != null) {
            ((NativeAdAdapter) adapter).checkVideo(phasedListener);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        // Answers from this wrapper's own flag, so it works before the inner adapter exists.
        return videoAllowed;
    }

    @Override
    public void notifyLoaded() {
        //noinspection ConstantConditions
        if (adapter != null) {
            ((NativeAdAdapter) adapter).notifyLoaded();
        }
    }

    @Override
    public boolean isVideoAvailable() {
        // Reports false until the inner adapter exists, then whatever it has settled.
        return null != adapter && ((NativeAdAdapter) adapter).isVideoAvailable();
    }

    @Override
    public void setVideoAvailable(boolean isVideoAvailable) {
        //noinspection ConstantConditions
        if (adapter != null) {
            ((NativeAdAdapter) adapter).setVideoAvailable(isVideoAvailable);
        }
    }

    @Override
    public void onClose() {
        // Reports close straight to the listener, guarded by the inherited isDestroyed flag rather
        // than by the inner adapter's destroyed flag.
        if (!isDestroyed) {
            ((NativeMediationListener) mediationListener).onBannerClose();
        }
    }

    /**
     * Protected so a subclass can supply a different inner adapter; the listener is cast back to
     * the NativeMediationListener type the constructor accepted.
     */
    protected NativeAdAdapter createNativeAdapter(@NonNull final ShowAdCommand showAdCommand) throws InvalidConfigurationException {
        return new NativeAdAdapter(
                context,
                showAdCommand.getNativeData(),
                showAdCommand.getCallbacks(),
                videoAllowed,
                phasedListener,
                (NativeMediationListener) mediationListener,
                mediationLogger);
    }

}
