package com.belbelix.sdk.vast.util;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Log of the VAST player.
 */
public final class VASTLog {

    /**
     * Every message shares this tag, so filtering the log on "VAST" shows only the player's lines.
     */
    private static final String TAG = "VAST";

    private VASTLog() {
    }

    public static void d(@NonNull final String message) {
        Log.d(TAG, message);
    }

    public static void e(@NonNull final String message) {
        Log.e(TAG, message);
    }
}
