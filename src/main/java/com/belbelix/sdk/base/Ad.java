package com.belbelix.sdk.base;

import android.support.annotation.NonNull;

/**
 * An ad of one ad unit.
 */
public interface Ad {

    /**
     * AdSource keys stored ads by this id, one ad per id.
     */
    @NonNull
    String getAdUnitId();

    void destroy();
}
