package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.ByteArrayHttpBody;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.utils.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * The ad server: its base URL, and the JSON requests made to it.
 */
public final class AdServer {

    @NonNull
    private static volatile String baseUrl = "https://ads.belbelix.example/";

    private AdServer() {
    }

    /**
     * Points every ad request at another server, e.g. "http://127.0.0.1:8080/".
     */
    public static void setBaseUrl(@NonNull String url) {
        baseUrl = url;
    }

    @NonNull
    static JSONObject newRequest(@NonNull String adUnitId, @NonNull Set<String> adapters,
                                 @NonNull AdType adType) throws IOException {
        try {
            return new JSONObject()
                    .put("adUnitId", adUnitId)
                    .put("adType", adType.name())
                    .put("adapters", new JSONArray(adapters));
        } catch (JSONException e) {
            // JSON failures are wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * POSTs the body to the path under the base URL; an empty reply gives null.
     */
    @Nullable
    static JSONObject post(@NonNull HttpClient client, @NonNull String path,
                           @NonNull JSONObject body) throws IOException {
        HttpRequest request = new HttpRequest.Builder()
                .setHttpMethod(HttpMethod.POST)
                .setUrl(baseUrl + path)
                .setBody(new ByteArrayHttpBody(body.toString(), "application/json"))
                .build();
        // TEXT throws for status 400 and above, so only a successful body reaches the parse below.
        String reply = client.execute(request, TEXT).getContent();
        try {
            // A blank or whitespace-only body gives null. Any other body must be a JSON object.
            return reply.trim().isEmpty() ? null : new JSONObject(reply);
        } catch (JSONException e) {
            // The path is named in the error, but the body is not.
            throw new ServerException("Malformed reply from " + path);
        }
    }

    @NonNull
    static String get(@NonNull HttpClient client, @NonNull String url) throws IOException {
        // Fetches the full URL as given, not under the base URL. The same status check applies.
        HttpResponse<String> response = client.execute(new HttpRequest.Builder().setUrl(url).build(), TEXT);
        return response.getContent();
    }

    /**
     * Reads the reply as text; an HTTP error fails the request.
     */
    @NonNull
    private static final ResponseContentFactory<String> TEXT = new ResponseContentFactory<String>() {
        @Override
        public ResponseContent<String> create(int code, @NonNull InputStream stream) throws IOException {
            // Fails before the body is read.
            if (code >= 400) {
                throw new ServerException("Server replied " + code);
            }
            // The whole body is read into memory and decoded as UTF-8, whatever charset the reply
            // names.
            final String text = new String(IOUtils.toByteArray(stream), "UTF-8");
            return new ResponseContent<String>() {
                @Override
                public String getContent() {
                    return text;
                }
            };
        }
    };
}
