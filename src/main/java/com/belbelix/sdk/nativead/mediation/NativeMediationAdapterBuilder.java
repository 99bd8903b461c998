package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

/**
 * An interface which every {@link NativeMediationAdapter} builder has to implement.
 * Its instances are created from the class name given by
 * {@link MediationConfig#getNativeAdapterBuilder()}.
 */
public interface NativeMediationAdapterBuilder {

    /**
     * Creates an instance of {@link NativeMediationAdapter}.
     *
     * @param context         the application's context
     * @param adNetworkId     the id of the mediation layer
     * @param mediationConfig the mediation configuration object
     * @param adRequestData   the data that will be needed during the request to enrich it
     * @param videoAllowed  the flag should a video creative be loaded or not
     * @param listener        the callback for the loading process
     * @param logger          the logger
     * @return the created instance
     * @throws InvalidConfigurationException in case this adapter is not supported at running time
     */
    @NonNull
    @UiThread
    NativeMediationAdapter build(@NonNull Context context,
                                 @NonNull String adNetworkId,
                                 @NonNull MediationConfig mediationConfig,
                                 @NonNull AdRequestData adRequestData,
                                 boolean videoAllowed,
                                 @NonNull NativeMediationListener listener,
                                 @NonNull MediationLogger logger) throws InvalidConfigurationException;
}
