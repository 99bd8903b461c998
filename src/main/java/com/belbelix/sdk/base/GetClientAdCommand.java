package com.belbelix.sdk.base;

import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

/**
 * Asks a mediated ad network's own SDK for the ad.
 */
public class GetClientAdCommand extends MediationCommand {

    /**
     * Held as passed, not copied, so later changes to the given map show through.
     */
    @NonNull
    private final Map<String, String> adNetworkSettings;

    public GetClientAdCommand(@NonNull String adNetworkId, @NonNull String mediationToken,
                              @NonNull Map<String, String> adNetworkSettings) {
        super(adNetworkId, mediationToken);
        this.adNetworkSettings = adNetworkSettings;
    }

    @NonNull
    public Map<String, String> getAdNetworkSettings() {
        return adNetworkSettings;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends MediationAdapter> T buildMediationAdapter(@NonNull MediationAdapterFactory factory)
            throws InvalidConfigurationException {
        // Calls the factory overload for client commands. The cast is unchecked, so a wrong
        // expected adapter type fails only where the caller assigns the result.
        return (T) factory.build(this);
    }
}
