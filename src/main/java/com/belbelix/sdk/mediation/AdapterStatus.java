package com.belbelix.sdk.mediation;

/**
 * Why an adapter failed to load.
 */
public enum AdapterStatus {
    /**
     * Passed to onFailedToLoad, which hands it to the ad unchanged.
     */
    ERROR,
    EMPTY
}
