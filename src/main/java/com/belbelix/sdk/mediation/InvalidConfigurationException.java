package com.belbelix.sdk.mediation;

/**
 * Thrown when a mediation command cannot be turned into an adapter.
 */
public class InvalidConfigurationException extends Exception {

    /**
     * Checked, so every factory build and registry lookup must handle it.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
