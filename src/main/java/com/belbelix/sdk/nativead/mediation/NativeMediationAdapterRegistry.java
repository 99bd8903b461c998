package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The single entry point for manipulating native mediation layer.
 */
public final class NativeMediationAdapterRegistry {

    /**
     * These ids must stay distinct, and NATIVE_ADAPTERS_NUMBER has to be updated whenever an id is
     * added.
     */
    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID  = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID      = 2;
    public static final int BELBELIX_NATIVE_UNIQUE_ID          = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID           = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID              = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID           = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID              = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;

    /**
     * The number of the supported Native Mediation Adapters.
     */
    public static final int NATIVE_ADAPTERS_NUMBER = 8;

    /**
     * Reflection resolves these class names, so entries for networks not compiled into the build
     * are skipped quietly when the class loads.
     */
    @NonNull
    private static final List<String> adapterClassNames = Collections.unmodifiableList(Arrays.asList(
            "com.belbelix.sdk.mediation.admob.AdMobMediation",
            "com.belbelix.sdk.mediation.applovin.ApplovinMediation",
            "com.belbelix.sdk.mediation.baidu.BaiduMediation",
            "com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation",
            "com.belbelix.sdk.mediation.facebook.FacebookMediation",
            "com.belbelix.sdk.mediation.inlocomedia.InLocoMediaMediation",
            "com.belbelix.sdk.mediation.mopub.MopubMediation"));

    /**
     * Capacity 7 matches the number of adapter class names below.
     */
    @NonNull
    private static final Set<MediationConfig> loadedConfigs = new HashSet<MediationConfig>(7);

    static {
        // Registration happens once, when the class is first used, and a config that fails to
        // instantiate for any reason is left out, so one missing network never blocks the others.
        for (String adapterClassName : adapterClassNames) {
            MediationConfig mediationConfig;
            try {
                mediationConfig = MediationAdapterRegistry.create(adapterClassName, MediationConfig.class);
            } catch (Exception e) {
                continue;
            }

            loadedConfigs.add(mediationConfig);
            // Configs are registered globally as well, so MediationAdapterRegistry.get in build
            // can find them by network id.
            MediationAdapterRegistry.add(mediationConfig);
        }
    }

    private NativeMediationAdapterRegistry() {
        // no instance
    }

    /**
     * Get all available native mediation adapters compiled with the current build.
     *
     * @return an unmodifiable Set holding the "adNetworkId" of the supported native mediation adapters.
     */
    @NonNull
    public static Set<String> getAvailableAdapters() {
        // A new set is built on each call, so the result reflects the current available() state of
        // each config.
        Set<String> unmodifiableAdNetworkIds = new HashSet<String>(loadedConfigs.size());
        for (MediationConfig mediationConfig : loadedConfigs) {
            if (mediationConfig != null && mediationConfig.available()) {
                unmodifiableAdNetworkIds.add(mediationConfig.name());
            }
        }
        return Collections.unmodifiableSet(unmodifiableAdNetworkIds);
    }

    /**
     * Instantiates a valid implementation of {@link NativeMediationAdapter} associated with the provided {@code adNetworkId}.
     *
     * @param adNetworkId   a String with the id of the mediation layer
     * @param context       the application's context
     * @param adRequestData the data that will be needed during the request to enrich it
     * @param videoAllowed the flag should a video creative be loaded or not
     * @param listener      the callback for the loading process
     * @param logger        the logger
     * @return an instance of {@link NativeMediationAdapter}
     *
     * @throws InvalidConfigurationException in case this adapter is not supported at running time
     */
    @NonNull
    @UiThread
    public static NativeMediationAdapter build(@NonNull final String adNetworkId,
                                               @NonNull final Context context,
                                               @NonNull final AdRequestData adRequestData,
                                               boolean videoAllowed,
                                               @NonNull final NativeMediationListener listener,
                                               @NonNull final MediationLogger logger) throws InvalidConfigurationException {
        MediationConfig mediationConfig = MediationAdapterRegistry.get(adNetworkId);
        String nativeAdapterClassName = mediationConfig.getNativeAdapterBuilder();
        // A network counts as unsupported for native ads if it is unavailable or names no native
        // builder, and both cases raise the same exception.
        if (!mediationConfig.available() || TextUtils.isEmpty(nativeAdapterClassName)) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adNetworkId + "]");
        }

        final NativeMediationAdapterBuilder builder;
        try {
            // Any reflection failure becomes InvalidConfigurationException, so callers only need
            // to handle one checked type.
            builder = MediationAdapterRegistry.create(nativeAdapterClassName, NativeMediationAdapterBuilder.class);
        } catch (Exception e) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adNetworkId + "]");
        }

        return builder.build(context, adNetworkId, mediationConfig, adRequestData, videoAllowed, listener, logger);
    }
}
