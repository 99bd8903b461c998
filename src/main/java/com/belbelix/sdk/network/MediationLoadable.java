package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Set;

/**
 * The mediation request: which commands to try for the ad unit.
 */
public class MediationLoadable implements Loader.Loadable {

    @NonNull
    private final String adUnitId;
    @NonNull
    private final Set<String> availableAdapters;
    @NonNull
    private final AdType adType;
    @NonNull
    private final BannerSize bannerSize;
    @NonNull
    private final HttpClient httpClient;

    /**
     * Written on the loader thread and read on the handler thread, hence volatile.
     */
    @Nullable
    private volatile MediationResponse result;
    private volatile boolean canceled;

    public MediationLoadable(@NonNull String adUnitId, @NonNull Set<String> availableAdapters,
                             @NonNull AdType adType, @NonNull BannerSize bannerSize,
                             @NonNull HttpClient httpClient) {
        this.adUnitId = adUnitId;
        this.availableAdapters = availableAdapters;
        this.adType = adType;
        this.bannerSize = bannerSize;
        this.httpClient = httpClient;
    }

    @Nullable
    public MediationResponse getResult() {
        return result;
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
        try {
            // The common fields plus banner size; no token, unlike get-ad.
            JSONObject body = AdServer.newRequest(adUnitId, availableAdapters, adType).put("bannerSize", bannerSize.name());
            // A blank reply passes null to parse.
            result = MediationResponse.parse(AdServer.post(httpClient, "mediation", body));
        } catch (JSONException e) {
            // A JSONException from building the body or from parsing the reply becomes a server
            // error, reported through onLoadError.
            throw new ServerException("Malformed mediation reply: " + e.getMessage());
        }
    }
}
