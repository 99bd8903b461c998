package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Runs a {@link GetAdCall} on a loader thread.
 */
public class GetAdLoadable implements Loader.Loadable {

    @NonNull
    private final GetAdCall getAdCall;

    /**
     * Written on the loader thread and read on the handler thread; volatile makes the write
     * visible.
     */
    @Nullable
    private volatile JSONObject result;
    private volatile boolean canceled;

    public GetAdLoadable(@NonNull Context context, @NonNull GetAdCall getAdCall) {
        this.getAdCall = getAdCall;
    }

    /**
     * @return the get-ad reply, or null when the server has no ad
     */
    @Nullable
    public JSONObject getResult() {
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
        // The request runs to the end even if cancelLoad() is called meanwhile. Loader then
        // reports onLoadCanceled rather than completion.
        result = getAdCall.execute();
    }
}
