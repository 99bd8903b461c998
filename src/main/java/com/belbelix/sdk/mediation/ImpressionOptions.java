package com.belbelix.sdk.mediation;

/**
 * How much of an ad has to be seen, and for how long, to count an impression.
 */
public final class ImpressionOptions {

    /**
     * Percent of the view's area, from 0 to 100. Even 0 still needs a shown view with a nonzero
     * size.
     */
    public final int minVisiblePercent;
    public final long minVisibleMillis;

    public ImpressionOptions(int minVisiblePercent, long minVisibleMillis) {
        this.minVisiblePercent = minVisiblePercent;
        this.minVisibleMillis = minVisibleMillis;
    }
}
