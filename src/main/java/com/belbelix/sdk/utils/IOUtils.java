package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    @NonNull
    public static byte[] toByteArray(@NonNull InputStream inputStream) throws IOException {
        // Holds the whole stream in memory with no size limit.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copy(inputStream, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Writes the stream to the file, replacing what the file held.
     */
    public static void writeTo(@NonNull File file, @NonNull InputStream inputStream)
            throws IOException {
        // FileOutputStream truncates the file first, so a failed copy leaves it partly written.
        // The input stream is left open for the caller.
        final OutputStream outputStream = new FileOutputStream(file);
        try {
            copy(inputStream, outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Copies until end of stream. Neither stream is closed or flushed here.
     */
    public static void copy(@NonNull InputStream inputStream, @NonNull OutputStream outputStream)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Only -1 ends the loop, so a read that returns 0 bytes simply repeats.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }
}
