package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;

/**
 * The logger handed to mediation adapters.
 */
public class MediationLogger {

    /**
     * A shared instance that writes through the SDK Logger at error level only.
     */
    @NonNull
    public static final MediationLogger LOGGER = new MediationLogger();

    public void error(@NonNull String message) {
        Logger.error(message);
    }

    public void error(@NonNull String message, @Nullable Throwable throwable) {
        Logger.error(message, throwable);
    }
}
