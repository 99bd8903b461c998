package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes used for cache file names.
 */
public final class HashUtils {

    private HashUtils() {
    }

    @NonNull
    public static String asMD5(@NonNull final String value) {
        try {
            // MD5 gives 16 bytes, so the result is always 32 lowercase hex characters.
            final byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(value.getBytes(Charset.forName("UTF-8")));
            final StringBuilder builder = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                // Masking turns the byte into 0..255, so it formats as exactly two hex digits. For
                // example, byte -1 becomes "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
