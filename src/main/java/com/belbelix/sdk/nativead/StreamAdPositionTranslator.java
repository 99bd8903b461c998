package com.belbelix.sdk.nativead;

/**
 * Tells which positions of the merged list are ad slots.
 */
public interface StreamAdPositionTranslator {

    /**
     * Positions count ads and content rows together. A slot is true whether or not an ad fills it
     * yet.
     */
    boolean isAdPosition(int position);
}
