package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.validators.AdSourceValidator;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores one ad per ad unit id.
 */
public abstract class AdSource {

    @NonNull
    private final Map<String, Ad> ads = new HashMap<>();

    @Nullable
    protected Ad put(@NonNull Ad ad) {
        synchronized (ads) {
            // Replaces any ad already stored under the same unit id and returns it to the caller.
            return ads.put(ad.getAdUnitId(), ad);
        }
    }

    @Nullable
    protected Ad remove(@NonNull String id) {
        synchronized (ads) {
            return ads.remove(id);
        }
    }

    /**
     * Called by get for an ad the validator rejected, after it is removed from the map.
     */
    protected abstract void invalidate(@NonNull Ad ad);

    /**
     * Returns the stored ad of the unit id when the validator accepts it; a rejected ad is removed
     * and invalidated, and null is returned.
     */
    @Nullable
    public Ad get(@NonNull String id, @NonNull AdSourceValidator<?> validator) {
        Ad ad;
        synchronized (ads) {
            ad = ads.get(id);
        }
        // The validator runs outside the lock; a rejected ad is removed and invalidated, so the
        // next get for this id finds nothing.
        if (ad != null && !validator.isValid(ad)) {
            remove(id);
            invalidate(ad);
            ad = null;
        }
        return ad;
    }
}
