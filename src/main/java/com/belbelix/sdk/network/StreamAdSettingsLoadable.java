package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.base.InFeedCapacity;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Runs the unit's handshake, whose "inFeed" object holds the in-feed ad pool settings.
 */
public class StreamAdSettingsLoadable implements Loader.Loadable {

    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final HandshakeCall handshakeCall;

    private volatile boolean canceled;

    public StreamAdSettingsLoadable(@NonNull Context context, @NonNull AdUnitStorage adUnitStorage,
                                    @NonNull HandshakeCall handshakeCall) {
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
    }

    /**
     * The pool settings of the last handshake; null without one or without an "inFeed" object.
     */
    @Nullable
    public InFeedAdPoolSettings getInFeedAdPoolSettings() {
        // Reads whatever handshake is stored, not only one fetched by this load, so this can
        // return settings before load() has run.
        JSONObject handshake = adUnitStorage.getHandshake();
        JSONObject inFeed = handshake == null ? null : handshake.optJSONObject("inFeed");
        if (inFeed == null) {
            return null;
        }
        JSONObject capacity = inFeed.optJSONObject("capacity");
        // has() tells an absent key from zero: a missing key gives null, not 0.
        return new InFeedAdPoolSettings(
                inFeed.has("ttlMillis") ? inFeed.optLong("ttlMillis") : null,
                capacity == null ? null : new InFeedCapacity(optInteger(capacity, "min"),
                        optInteger(capacity, "max"), optInteger(capacity, "maxVideo")));
    }

    @Nullable
    private static Integer optInteger(@NonNull JSONObject object, @NonNull String name) {
        // optInt gives 0 for a value that is not a number, so a present but non-numeric field
        // reads as 0.
        return object.has(name) ? object.optInt(name) : null;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        // Always runs a new handshake, even if one is stored. HandshakeCall keeps the reply.
        handshakeCall.execute();
    }
}
