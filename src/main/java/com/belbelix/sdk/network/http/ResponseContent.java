package com.belbelix.sdk.network.http;

import android.support.annotation.Nullable;

/**
 * Implemented by factory results and by HttpResponse itself.
 */
public interface ResponseContent<T> {

    @Nullable
    T getContent();
}
