package com.belbelix.sdk.base;

import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

/**
 * One step of the mediation waterfall: which ad network to ask, and how.
 */
public abstract class MediationCommand {

    @NonNull
    private final String adNetworkId;
    @NonNull
    private final String mediationToken;

    protected MediationCommand(@NonNull String adNetworkId, @NonNull String mediationToken) {
        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
    }

    @NonNull
    public String getAdNetworkId() {
        return adNetworkId;
    }

    @NonNull
    public String getMediationToken() {
        return mediationToken;
    }

    /**
     * Double dispatch: each subclass passes itself to the factory overload for its own type. A new
     * kind of command therefore needs a new build method on MediationAdapterFactory.
     */
    @NonNull
    public abstract <T extends MediationAdapter> T buildMediationAdapter(@NonNull MediationAdapterFactory factory)
            throws InvalidConfigurationException;
}
