package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.network.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Set;

/**
 * The get-ad request of a server command.
 */
public class GetAdCall {

    @NonNull
    private final String adUnitId;
    @NonNull
    private final Set<String> availableAdapters;
    @NonNull
    private final AdType adType;
    @NonNull
    private final BannerSize bannerSize;
    @NonNull
    private final String mediationToken;
    @NonNull
    private final String requestData;
    @NonNull
    private final HttpClient httpClient;

    public GetAdCall(@NonNull String adUnitId, @NonNull Set<String> availableAdapters, @NonNull AdType adType,
                     @NonNull BannerSize bannerSize, @NonNull String mediationToken, @NonNull String requestData,
                     @NonNull AdUnitStorage adUnitStorage, @NonNull HttpClient httpClient) {
        this.adUnitId = adUnitId;
        this.availableAdapters = availableAdapters;
        this.adType = adType;
        this.bannerSize = bannerSize;
        this.mediationToken = mediationToken;
        this.requestData = requestData;
        this.httpClient = httpClient;
    }

    /**
     * @return the reply, or null when the server has no ad
     */
    @Nullable
    public JSONObject execute() throws IOException {
        try {
            // Adds banner size, mediation token and request data to the common unit id, ad type
            // and adapters.
            JSONObject body = AdServer.newRequest(adUnitId, availableAdapters, adType)
                    .put("bannerSize", bannerSize.name())
                    .put("token", mediationToken)
                    .put("requestData", requestData);
            // Null means the server sent a blank body, i.e. no ad. HTTP errors throw instead.
            return AdServer.post(httpClient, "ad", body);
        } catch (JSONException e) {
            // Wrapped so callers only deal with IOException.
            throw new IOException(e);
        }
    }
}
