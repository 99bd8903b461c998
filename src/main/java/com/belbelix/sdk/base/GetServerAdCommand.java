package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

/**
 * Asks the ad server for the ad with the given request data.
 */
public class GetServerAdCommand extends MediationCommand {

    /**
     * Null when the command carries no request data.
     */
    @Nullable
    private final String requestData;

    public GetServerAdCommand(@NonNull String adNetworkId, @NonNull String mediationToken,
                              @Nullable String requestData) {
        super(adNetworkId, mediationToken);
        this.requestData = requestData;
    }

    @Nullable
    public String getRequestData() {
        return requestData;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends MediationAdapter> T buildMediationAdapter(@NonNull MediationAdapterFactory factory)
            throws InvalidConfigurationException {
        // Calls the factory overload for server commands. The cast is unchecked, so a mismatched
        // expected type fails only at the caller.
        return (T) factory.build(this);
    }
}
