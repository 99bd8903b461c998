package com.belbelix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Scales the number of parallel ad loads to the current connection.
 */
public final class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    /**
     * Gives max (at least 1) while a network is connected, and 0 when offline.
     */
    public static int adjustCount(@NonNull final Context context, final int max) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // The lower bound of 1 lets a connected device load at least one ad, even when max is 0 or
        // negative.
        return info != null && info.isConnected() ? Math.max(1, max) : 0;
    }
}
