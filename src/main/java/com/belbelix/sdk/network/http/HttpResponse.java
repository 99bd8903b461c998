package com.belbelix.sdk.network.http;

import android.support.annotation.Nullable;

/**
 * Carries whatever content the factory produced, for error status codes too, so callers must check
 * the status code.
 */
public class HttpResponse<T> implements ResponseContent<T> {

    private final int statusCode;

    @Nullable
    private final T content;

    public HttpResponse(int statusCode, @Nullable T content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    @Override
    public T getContent() {
        return content;
    }
}
