package com.belbelix.sdk.nativead.media.listener;

import android.support.annotation.NonNull;

import com.belbelix.sdk.nativeassets.model.AdData;

/**
 * Told when the video of an ad is cached, or failed to be.
 */
public interface VideoCacheListener {

    /**
     * Each call carries the ad whose video it concerns.
     */
    void onVideoCached(@NonNull AdData adData);

    void onVideoCacheFailed(@NonNull AdData adData);
}
