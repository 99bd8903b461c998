package com.belbelix.sdk.base.validators;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.Ad;

/**
 * Decides whether a stored ad may be handed out again.
 */
public interface AdSourceValidator<T extends Ad> {

    /**
     * Takes the raw Ad type rather than T, so any ad can be passed in.
     */
    boolean isValid(@NonNull Ad ad);
}
