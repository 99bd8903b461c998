package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable once built. Headers are copied, so later builder changes do not leak in, but the body
 * instance is shared, not copied.
 */
public class HttpRequest {

    @NonNull
    private final HttpMethod httpMethod;
    @NonNull
    private final String url;
    @NonNull
    private final Map<String, String> headers;
    @Nullable
    private final HttpBody body;

    private HttpRequest(@NonNull Builder builder) {
        this.httpMethod = builder.httpMethod;
        this.url = builder.url;
        // LinkedHashMap keeps headers in the order they were added, which is the order the client
        // sets them.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body;
    }

    @NonNull
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Nullable
    public HttpBody getBody() {
        return body;
    }

    /**
     * The new builder starts from this request and shares its body instance. Changing its headers
     * leaves this request untouched.
     */
    @NonNull
    public Builder newBuilder() {
        final Builder builder = new Builder()
                .setHttpMethod(httpMethod)
                .setUrl(url)
                .setBody(body);
        builder.headers.putAll(headers);
        return builder;
    }

    public static class Builder {

        /**
         * Requests are GET unless set otherwise.
         */
        @NonNull
        private HttpMethod httpMethod = HttpMethod.GET;
        @Nullable
        private String url;
        @NonNull
        private final Map<String, String> headers = new LinkedHashMap<>();
        @Nullable
        private HttpBody body;

        @NonNull
        public Builder setHttpMethod(@NonNull HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        @NonNull
        public Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder addHeader(@NonNull String name, @NonNull String value) {
            // Only one value is kept per name. Adding the same name again replaces the earlier
            // value, and names are compared case-sensitively.
            headers.put(name, value);
            return this;
        }

        @NonNull
        public Builder setBody(@Nullable HttpBody body) {
            this.body = body;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // url is the only field without a default, so building without it fails here rather
            // than in the client.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
