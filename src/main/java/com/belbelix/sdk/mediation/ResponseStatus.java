package com.belbelix.sdk.mediation;

/**
 * Why an ad request failed.
 */
public enum ResponseStatus {
    /**
     * The same values as AdapterStatus, but for an ad request rather than an adapter.
     */
    ERROR,
    EMPTY
}
