/*
 * Fetches the insights configuration from a backend when the stored one has expired, then saves
 * either the merged result or a failure record with a backoff expiry. run loads the visitor id and
 * stored configuration, calls fetchConfig only when expired, and passes the outcome through
 * resolveConfig before saving. fetchConfig POSTs the current configuration with visitor headers,
 * and ConfigResponseFactory parses 2xx bodies into a configuration. Every error path ends as a
 * null result, which resolveConfig counts as one failure.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.consts.SDK;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.ByteArrayHttpBody;
import com.belbelix.sdk.network.http.HttpBody;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job to retrieve the configuration from backend
 */
class ConfigJob implements Runnable {

    /**
     * Get backoff delay time only for http errors or null response
     *
     * @param currentConfig - current {@link InsightsConfiguration}
     * @param newConfig     - new {@link InsightsConfiguration}
     * @return - the new {@link InsightsConfiguration}
     */
    @NonNull
    static InsightsConfiguration resolveConfig(@NonNull InsightsConfiguration currentConfig,
                                               @Nullable InsightsConfiguration newConfig) {
        // A fetched configuration is merged into the current one; merge decides which fields win.
        if (newConfig != null) {
            return currentConfig.merge(newConfig);
        }
        // A null result counts as one more failure: after two earlier failures numFailures becomes
        // 3, and expiry is set to now plus Backoff(3, ttl).getDelay(), so the next fetch waits
        // that long.
        final int numFailures = currentConfig.numFailures + 1;
        return currentConfig.toBuilder()
                .setNumFailures(numFailures)
                .setExpired(Clock.now() + new Backoff(numFailures, currentConfig.ttl).getDelay())
                .build();
    }

    static class ConfigResponseFactory implements ResponseContentFactory<InsightsConfiguration> {

        @NonNull
        @Override
        public ResponseContent<InsightsConfiguration> create(final int statusCode,
                                                             @NonNull final InputStream inputStream)
                throws IOException {
            // The body is read and parsed inside the ConfigResponse constructor, so parse errors
            // surface from create as IOException.
            return new ConfigResponse(statusCode, inputStream);
        }

        private static final class ConfigResponse implements ResponseContent<InsightsConfiguration> {

            @Nullable
            private final InsightsConfiguration config;

            private ConfigResponse(final int statusCode,
                                   @NonNull final InputStream inputStream) throws IOException {

                // Only 2xx bodies are read and parsed; any other status yields a null
                // configuration without touching the stream.
                if (statusCode >= 200 && statusCode < 300) {
                    final String responseString = new String(IOUtils.toByteArray(inputStream),
                            Charset.forName("UTF-8"));
                    Logger.internal("Insights | ConfigJob | New Configuration: "
                            + responseString);

                    try {
                        final JSONObject jsonObject = new JSONObject(responseString);
                        config = new InsightsConfiguration
                                .InsightsConfigurationBuilder(jsonObject)
                                .build();
                    } catch (final JSONException e) {
                        // Malformed JSON becomes an IOException, which fetchConfig catches, so it
                        // is treated like a network failure.
                        throw new IOException(e);
                    }
                } else {
                    Logger.internal("Insights | ConfigJob | Error loading new configuration " +
                            "| Response code: " + statusCode);
                    config = null;
                }
            }

            @Nullable
            @Override
            public InsightsConfiguration getContent() {
                return getConfig();
            }

            @Nullable
            public InsightsConfiguration getConfig() {
                return config;
            }

        }
    }

    @NonNull
    private final Context context;
    @NonNull
    private final String url;
    @NonNull
    private final HttpClient client;

    ConfigJob(@NonNull Context context, @NonNull String url, @NonNull HttpClient client) {
        this.context = context;
        this.url = url;
        this.client = client;
    }

    @Nullable
    @WorkerThread
    InsightsConfiguration fetchConfig(@NonNull VisitorId visitorId,
                                      @Nullable InsightsConfiguration currentConfiguration) {

        try {

            HttpBody body;
            // With no current configuration, an empty JSON object is sent as the body.
            if (currentConfiguration == null) {
                body = new ByteArrayHttpBody(new JSONObject().toString(),
                        "application/json");
            } else {
                body = currentConfiguration.toHttpBody();
            }

            final HttpRequest request = new HttpRequest.Builder()
                    .setHttpMethod(HttpMethod.POST)
                    .setUrl(this.url)
                    .addHeader("Ampiri-Visitor-Id", visitorId.value)
                    .addHeader("Ampiri-Visitor-Id-Type", visitorId.type.name())
                    .addHeader("Ampiri-App-Bundle", visitorId.packageName)
                    .addHeader("Ampiri-Sdk-Version", SDK.getVersion())
                    .setBody(body)
                    .build();

            final HttpResponse<InsightsConfiguration> response = client.execute(request,
                    new ConfigResponseFactory());
            // Statuses below 400 return the parsed content, which is still null for 1xx and 3xx
            // because ConfigResponse parses only 2xx; 4xx and 5xx fall through to null.
            if (response.getStatusCode() < 400) {
                return response.getContent();
            }

        } catch (IOException ignored) {
        }
        // any other http failure is ignored

        return null;
    }

    @Override
    @WorkerThread
    public void run() {
        // Without a stored visitor id nothing is fetched or saved.
        final VisitorId visitorId = VisitorIdStorage.load(context);
        if (visitorId != null) {

            final InsightsConfiguration currentConfiguration = ConfigurationStore.load(context);

            // A configuration that has not expired is left untouched, so repeated runs before
            // expiry make no request.
            if (currentConfiguration.isExpired()) {
                final InsightsConfiguration newConfiguration = fetchConfig(visitorId,
                        currentConfiguration);
                // Saved on success and on failure alike, so a failure record with its later expiry
                // persists and spaces out retries.
                ConfigurationStore.save(context, resolveConfig(currentConfiguration,
                        newConfiguration));
            }
        }

    }
}
