package com.belbelix.sdk.user;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The user profile that client adapters add to their requests.
 */
public final class UserDataStorage {

    @NonNull
    private static final UserDataStorage INSTANCE = new UserDataStorage();

    @NonNull
    private final Map<String, String> userData = new HashMap<>();

    private UserDataStorage() {
    }

    @NonNull
    public static UserDataStorage getInstance() {
        return INSTANCE;
    }

    @NonNull
    public synchronized Map<String, String> getUserData() {
        // Returns a read-only copy taken under the lock, so callers can iterate it freely and
        // never see later changes.
        return Collections.unmodifiableMap(new HashMap<>(userData));
    }
}
