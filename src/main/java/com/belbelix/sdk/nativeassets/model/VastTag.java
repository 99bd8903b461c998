package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.Nullable;

/**
 * Creative assets given as VAST xml.
 */
public interface VastTag {

    /**
     * May be null, so callers must handle a tag without xml.
     */
    @Nullable
    String getXml();
}
