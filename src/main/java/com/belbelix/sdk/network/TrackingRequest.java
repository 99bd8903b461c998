package com.belbelix.sdk.network;

import android.support.annotation.NonNull;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches tracking URLs and posts reports in the background, one at a time.
 */
public final class TrackingRequest {

    /**
     * One shared worker thread. Video reports use it as well, so reports and tracking fetches run
     * in submission order.
     */
    @NonNull
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private TrackingRequest() {
    }

    public static void fetch(@NonNull List<String> urls) {
        // Copied, so later changes to the caller's list do not affect the queued fetches.
        final List<String> copy = new ArrayList<>(urls);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : copy) {
                    try {
                        AdServer.get(new HttpClient(), url);
                    } catch (IOException | RuntimeException e) {
                        Logger.error("Tracking failed: " + url, e);
                    }
                }
            }
        });
    }
}
