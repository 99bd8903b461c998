package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Reports a completed ad video to the server.
 */
public class VideoReportApiRequest {

    @Nullable
    private String adUnitId;
    /**
     * Empty unless set, so an empty adapters array is sent.
     */
    @NonNull
    private Set<String> availableAdapters = Collections.emptySet();
    @Nullable
    private AdType bannerType;
    @Nullable
    private String adNetworkId;
    @Nullable
    private String mediationToken;

    @NonNull
    public VideoReportApiRequest withAdUnitId(@NonNull String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    @NonNull
    public VideoReportApiRequest withAvailableAdapters(@NonNull Set<String> availableAdapters) {
        this.availableAdapters = availableAdapters;
        return this;
    }

    @NonNull
    public VideoReportApiRequest withBannerType(@NonNull AdType bannerType) {
        this.bannerType = bannerType;
        return this;
    }

    @NonNull
    public VideoReportApiRequest withAdNetworkId(@NonNull String adNetworkId) {
        this.adNetworkId = adNetworkId;
        return this;
    }

    @NonNull
    public VideoReportApiRequest withMediationToken(@NonNull String mediationToken) {
        this.mediationToken = mediationToken;
        return this;
    }

    public void post(@NonNull Context context) {
        final JSONObject body;
        try {
            // Built on the calling thread. org.json's put with a null value removes the key, so an
            // unset network id or token is left out of the body.
            body = AdServer.newRequest(adUnitId, availableAdapters, bannerType)
                    .put("adNetworkId", adNetworkId)
                    .put("token", mediationToken);
        } catch (IOException | JSONException e) {
            // On failure nothing is queued.
            Logger.error("Video report not sent", e);
            return;
        }
        // Queued on the tracking thread, behind any tracking fetches submitted before it.
        TrackingRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blank reply gives null and is ignored. HTTP and parse errors are only
                    // logged.
                    AdServer.post(new HttpClient(), "video-report", body);
                } catch (IOException e) {
                    Logger.error("Video report failed", e);
                }
            }
        });
    }
}
