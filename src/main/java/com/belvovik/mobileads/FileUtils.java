package com.belvovik.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for the ad cache.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the directory that holds cached VAST tags and videos; it may not exist yet
     */
    @NonNull
    public static File getCacheDirectory(@NonNull Context context) {
        // The application context is resolved so a short-lived context passed in doesn't matter.
        // Nothing here creates the directory, so callers that write into it must create it first.
        return new File(context.getApplicationContext().getCacheDir(), "belvovik");
    }

    @NonNull
    public static String readFile(@NonNull File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens only after every byte is read, so a multibyte UTF-8 character split
            // across two 8192-byte reads still decodes whole.
            return out.toString("UTF-8");
        } finally {
            // The file handle is released even when a read throws.
            in.close();
        }
    }
}
