package com.belbelix.sdk.logger;

import android.support.annotation.Nullable;
import android.util.Log;

/**
 * The SDK's log, written to {@link Log} under one tag.
 */
public final class Logger {

    /**
     * Every level writes under this one tag, so filtering on it shows all SDK output.
     */
    private static final String TAG = "Belbelix";

    private Logger() {
    }

    public static void internal(@Nullable String message) {
        // String.valueOf logs a null message as "null" instead of passing null to Log.
        Log.v(TAG, String.valueOf(message));
    }

    public static void debug(@Nullable String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(@Nullable String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(@Nullable String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(@Nullable String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(@Nullable String message, @Nullable Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
