package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the configurations of the ad networks by name.
 */
public final class MediationAdapterRegistry {

    @NonNull
    private static final Map<String, MediationConfig> configs = new HashMap<>();

    private MediationAdapterRegistry() {
    }

    @NonNull
    public static <T> T create(@NonNull String className, @NonNull Class<T> type) throws Exception {
        // The class needs a public no-argument constructor. A class that is not a subtype of type
        // fails with ClassCastException before any instance is made.
        return Class.forName(className).asSubclass(type).getConstructor().newInstance();
    }

    public static synchronized void add(@NonNull MediationConfig config) {
        // Keyed by name, so a second config with the same name replaces the first.
        configs.put(config.name(), config);
    }

    @NonNull
    public static synchronized MediationConfig get(@NonNull String adNetworkId) throws InvalidConfigurationException {
        MediationConfig config = configs.get(adNetworkId);
        if (config == null) {
            throw new InvalidConfigurationException("Unknown ad network [" + adNetworkId + "]");
        }
        return config;
    }
}
