package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The configuration of one mediated ad network.
 */
public interface MediationConfig {

    boolean available();

    @NonNull
    String name();

    /**
     * Null when the network has no native adapter builder.
     */
    @Nullable
    String getNativeAdapterBuilder();
}
