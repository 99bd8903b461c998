package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.network.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Loads the dynamic layout template named by the unit's handshake.
 */
public class DynamicLayoutTemplateLoadable implements Loader.Loadable {

    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final HandshakeCall handshakeCall;
    @NonNull
    private final HttpClient httpClient;

    /**
     * Written on the loader thread and read from the callback thread, hence volatile.
     */
    @Nullable
    private volatile DynamicLayoutTemplate result;
    private volatile boolean canceled;

    public DynamicLayoutTemplateLoadable(@NonNull Context context, @NonNull String adUnitId,
                                         @NonNull AdUnitStorage adUnitStorage, @NonNull HandshakeCall handshakeCall,
                                         @NonNull HttpClient httpClient) {
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
        this.httpClient = httpClient;
    }

    @Nullable
    public DynamicLayoutTemplate getResult() {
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
        // A stored handshake is reused. Only without one does a new handshake run, and that one is
        // stored as well.
        JSONObject handshake = adUnitStorage.getHandshake();
        if (handshake == null) {
            handshake = handshakeCall.execute();
        }
        // optString gives an empty string for a missing key, so a missing key and an empty value
        // both lead to the error below.
        String templateUrl = handshake.optString("templateUrl");
        if (TextUtils.isEmpty(templateUrl)) {
            throw new ServerException("No template for this ad unit");
        }
        // The template URL is fetched as an absolute URL, not under the base URL.
        String template = AdServer.get(httpClient, templateUrl);
        try {
            DynamicLayoutTemplate loaded = new DynamicLayoutTemplate(new JSONObject(template));
            // A template without a layout leaves the result null, yet the load still completes
            // without error.
            result = loaded.hasLayout() ? loaded : null;
        } catch (JSONException e) {
            // Malformed JSON becomes a server error, so the loader reports it through onLoadError.
            throw new ServerException("Malformed template: " + e.getMessage());
        }
    }
}
