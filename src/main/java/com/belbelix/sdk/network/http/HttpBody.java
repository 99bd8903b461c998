package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body: its content type, its length and its bytes.
 */
public abstract class HttpBody {

    @NonNull
    private final String contentType;

    protected HttpBody(@NonNull String contentType) {
        this.contentType = contentType;
    }

    @NonNull
    public String getContentType() {
        return contentType;
    }

    /**
     * Must equal the exact number of bytes writeTo writes, because the client sends bodies in
     * fixed-length streaming mode.
     */
    public abstract long getContentLength();

    public abstract void writeTo(@NonNull OutputStream outputStream) throws IOException;
}
