package com.belbelix.sdk.insights;

import android.text.format.DateUtils;

/**
 * Exponential delay doubling from one second per failure: 1 failure gives 1 s, 4 failures give 8
 * s, and the result is capped at maxDelay.
 */
class Backoff {

    private final int numFailures;
    private final long maxDelay;

    /**
     * Backoff constructor to calculate delay according to number of failures.
     *
     * @param numFailures number of times that a process has failed to execute.
     * @param maxDelay    maximum backoff delay
     */
    /* package */ Backoff(int numFailures, long maxDelay) {
        this.numFailures = numFailures;
        this.maxDelay = maxDelay;

        // Zero is rejected because the exponent numFailures - 1 would yield a half-second delay.
        // Negative values are not checked.
        if (this.numFailures == 0) {
            throw new IllegalArgumentException("numFailures == 0");
        }
    }

    /* package */ long getDelay() {
        final long delay = (long) (DateUtils.SECOND_IN_MILLIS * Math.pow(2, numFailures - 1));
        return Math.min(delay, maxDelay);
    }

}
