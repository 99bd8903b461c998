package com.belbelix.sdk.network;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Set;

/**
 * The handshake of an ad unit; its reply is kept in the unit's {@link AdUnitStorage}.
 */
public class HandshakeCall {

    @NonNull
    private final String adUnitId;
    @NonNull
    private final Set<String> availableAdapters;
    @NonNull
    private final AdType adType;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final HttpClient httpClient;

    public HandshakeCall(@NonNull String adUnitId, @NonNull Set<String> availableAdapters, @NonNull AdType adType,
                         @NonNull AdUnitStorage adUnitStorage, @NonNull HttpClient httpClient) {
        this.adUnitId = adUnitId;
        this.availableAdapters = availableAdapters;
        this.adType = adType;
        this.adUnitStorage = adUnitStorage;
        this.httpClient = httpClient;
    }

    @NonNull
    public JSONObject execute() throws IOException {
        // Sends only the common fields: unit id, ad type and adapters.
        JSONObject reply = AdServer.post(httpClient, "handshake", AdServer.newRequest(adUnitId, availableAdapters, adType));
        // Unlike get-ad, a blank handshake reply counts as an error, not as an empty answer.
        if (reply == null) {
            throw new ServerException("Empty handshake reply");
        }
        // Stored before returning, so later loads of this unit can reuse it without a new request.
        adUnitStorage.setHandshake(reply);
        return reply;
    }
}
