package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response's status code and body stream into its content.
 */
public interface ResponseContentFactory<T> {

    /**
     * Called for every status code. The stream is closed as soon as this returns.
     */
    @NonNull
    ResponseContent<T> create(int statusCode, @NonNull InputStream inputStream) throws IOException;
}
