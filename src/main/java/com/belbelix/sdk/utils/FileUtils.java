package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the media cache.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates an empty file with the given name, replacing any earlier one.
     */
    @NonNull
    public static File createTempFile(@NonNull final File directory, @NonNull final String name)
            throws IOException {
        final File file = new File(directory, name);
        // createNewFile returns false for an existing file, so the old one must be deleted first.
        if (file.exists() && !file.delete()) {
            throw new IOException("Failed to delete [" + file + "]");
        }
        if (!file.createNewFile()) {
            throw new IOException("Failed to create [" + file + "]");
        }
        return file;
    }

    /**
     * Returns the file with the given name; it is created only when missing.
     */
    @NonNull
    public static File createFile(@NonNull final File directory, @NonNull final String name)
            throws IOException {
        final File file = new File(directory, name);
        // An existing file is returned untouched, contents included.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Failed to create [" + file + "]");
        }
        return file;
    }

    /**
     * Moves source onto target, replacing target.
     */
    public static void renameFile(@NonNull final File target, @NonNull final File source)
            throws IOException {
        // The target is deleted first because renameTo can fail when it exists. If the rename then
        // fails, the old target is already gone.
        if (target.exists() && !target.delete()) {
            throw new IOException("Failed to delete [" + target + "]");
        }
        // renameTo also fails across file systems, so source and target should share a directory
        // tree.
        if (!source.renameTo(target)) {
            throw new IOException("Failed to rename [" + source + "] to [" + target + "]");
        }
    }
}
