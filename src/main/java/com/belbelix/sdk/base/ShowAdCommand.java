package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.Callbacks;

/**
 * Shows an ad the server already sent.
 */
public class ShowAdCommand extends MediationCommand {

    /**
     * Null when the ad the server sent has no native data.
     */
    @Nullable
    private final NativeAdData nativeData;
    @NonNull
    private final Callbacks callbacks;

    public ShowAdCommand(@NonNull String adNetworkId, @NonNull String mediationToken,
                         @Nullable NativeAdData nativeData, @NonNull Callbacks callbacks) {
        super(adNetworkId, mediationToken);
        this.nativeData = nativeData;
        this.callbacks = callbacks;
    }

    @Nullable
    public NativeAdData getNativeData() {
        return nativeData;
    }

    @NonNull
    public Callbacks getCallbacks() {
        return callbacks;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends MediationAdapter> T buildMediationAdapter(@NonNull MediationAdapterFactory factory)
            throws InvalidConfigurationException {
        // Calls the factory overload for show commands. The unchecked cast means a mismatched
        // expected type fails only where the caller assigns the result.
        return (T) factory.build(this);
    }
}
