package com.belbelix.sdk.network;

import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * An error reported by the server itself rather than by the connection.
 */
public class ServerException extends IOException {

    /**
     * Still an IOException, so code handling I/O failures catches it too.
     */
    public ServerException(@NonNull String message) {
        super(message);
    }
}
