package com.belbelix.sdk.consts;

import android.support.annotation.NonNull;

/**
 * Holds the SDK version string and cannot be instantiated.
 */
public final class SDK {

    private static final String VERSION = "1.0.0";

    private SDK() {
    }

    @NonNull
    public static String getVersion() {
        return VERSION;
    }
}
