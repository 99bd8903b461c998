/*
 * Caches media files in a mediaCache folder inside the app cache directory, naming each file by
 * the MD5 hash of its source URL. Last-access times live in the default SharedPreferences, keyed
 * by absolute file path, instead of file system timestamps. Both save() and a cache hit in
 * getCacheUrl() stamp the current time and then sweep the whole folder, deleting files whose stamp
 * is older than ttlMillis.
 */
package com.belbelix.sdk.nativeassets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.utils.FileUtils;
import com.belbelix.sdk.utils.HashUtils;
import com.belbelix.sdk.utils.IOUtils;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Allows to save cache media files and perform cache eviction.
 */
public class MediaStorage {

    @NonNull
    private final Context context;

    @NonNull
    private final File cacheDir;

    @NonNull
    private final SharedPreferences preferences;

    /**
     * Maximum age in milliseconds, measured from the last save or cache hit.
     */
    private final long ttlMillis;

    public MediaStorage(@NonNull final Context context, final long ttlMillis) {
        this.context = context;
        this.cacheDir = new File(this.context.getCacheDir(), "mediaCache");
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.ttlMillis = ttlMillis;
    }

    @VisibleForTesting
    static long getLastModified(
            @NonNull final SharedPreferences preferences,
            @NonNull final String filePath) {
        // A file without a stored stamp reads as 0, so its age equals the current epoch time and
        // the next sweep deletes it unless ttlMillis exceeds that.
        return preferences.getLong("avo_core_cache_last_modified_" + filePath, 0);
    }

    @VisibleForTesting
    static void setLastModified(
            @NonNull final SharedPreferences preferences,
            @NonNull final String filePath) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("avo_core_cache_last_modified_" + filePath, System.currentTimeMillis());
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value for the sweep that follows.
        editor.apply();
    }

    private void evictExpired(@NonNull final File directory) {
        if (!directory.exists()) {
            return;
        }

        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        // Recurses into subdirectories, but deletes only files, never the directories themselves.
        for (final File file : files) {
            if (file.isDirectory()) {
                evictExpired(file);
                continue;
            }

            final long lastModified = getLastModified(preferences, file.getAbsolutePath());
            // Example: with ttlMillis 60000, a stamp 61000 ms old gives 61000 > 60000 and the file
            // is deleted, while one exactly 60000 ms old is kept.
            if (System.currentTimeMillis() - lastModified > ttlMillis) {
                final boolean success = file.delete();
                // A failed delete is only logged; the stale file stays until a later sweep.
                if (!success) {
                    VASTLog.d("Failed to delete file: " + file.getAbsolutePath());
                }
            }
        }
    }

    @Nullable
    public String getCacheUrl(@NonNull final String url) {
        // Uses the same URL-to-name mapping as save(), so a lookup finds the file a download wrote
        // for that URL.
        final File cacheFile = new File(cacheDir, HashUtils.asMD5(url));
        if (cacheFile.exists()) {
            // Stamping before the sweep keeps the file about to be returned from being evicted by
            // it.
            setLastModified(preferences, cacheFile.getAbsolutePath());
            evictExpired(cacheDir);
            return cacheFile.getAbsolutePath();
        }
        return null;
    }

    @Nullable
    public String save(@NonNull final InputStream inputStream, @NonNull final String url)
            throws IOException {
        // Ensures the cache folder exists as a directory; mkdirs can return false when the folder
        // appeared in the meantime, hence the second isDirectory check.
        if (cacheDir.exists()) {
            if (!cacheDir.isDirectory()) {
                throw new IOException("[" + cacheDir + "] is not a directory");
            }
        } else {
            final boolean mkDirs = cacheDir.mkdirs();
            if (!mkDirs && !cacheDir.isDirectory()) {
                throw new IOException("[" + cacheDir + "] is not a directory");
            }
        }

        final String hash = HashUtils.asMD5(url);
        // The body goes into a hash.temp file first and is then renamed to the plain hash name
        // that getCacheUrl looks for.
        final File tempFile = FileUtils.createTempFile(cacheDir, hash + ".temp");
        IOUtils.writeTo(tempFile, inputStream);
        final File cacheFile = FileUtils.createFile(cacheDir, hash);
        FileUtils.renameFile(cacheFile, tempFile);

        // Stamp, then sweep, as in getCacheUrl, so the freshly saved file survives the sweep.
        setLastModified(preferences, cacheFile.getAbsolutePath());
        evictExpired(cacheDir);
        return cacheFile.getAbsolutePath();
    }
}
