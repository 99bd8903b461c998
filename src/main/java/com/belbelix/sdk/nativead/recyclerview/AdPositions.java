package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.nativead.StreamAdPositionTranslator;

import org.json.JSONObject;

/**
 * The ad slots of the unit's handshake: "first" and then every "interval" positions of the
 * merged list. Before the handshake there are none.
 */
public final class AdPositions implements StreamAdPositionTranslator {

    @NonNull
    private final AdUnitStorage adUnitStorage;

    public AdPositions(@NonNull final AdUnitStorage adUnitStorage) {
        this.adUnitStorage = adUnitStorage;
    }

    @Override
    public boolean isAdPosition(final int position) {
        final JSONObject handshake = adUnitStorage.getHandshake();
        final JSONObject inFeed = handshake == null ? null : handshake.optJSONObject("inFeed");
        // With no handshake, no inFeed, or no "first", there are no slots.
        if (inFeed == null || !inFeed.has("first")) {
            return false;
        }
        // With first 2 and interval 5 the slots are 2, 7, 12 and so on. A missing interval, or one
        // of 0 or less, leaves only slot 2. Positions before first are never slots.
        final int first = inFeed.optInt("first");
        final int interval = inFeed.optInt("interval");
        return position == first || (interval > 0 && position > first && (position - first) % interval == 0);
    }
}
