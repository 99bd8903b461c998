/*
 * Loader task that parses a VAST XML string on a worker thread, selects media, icon and companion
 * ad through pickers, and checks MediaStorage for an already cached copy of the chosen media. When
 * the prepared media model is still marked as loading and a cached file exists, the result is a
 * copy of the model with cache status LOADED pointing at that path. Otherwise the prepared model
 * is published unchanged. Unparseable XML ends in an IOException, and getResult() stays null until
 * load() completes.
 */
package com.belbelix.sdk.nativeassets.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

/**
 * Parse and process a VAST xml string and transform it to a {@link VastModel}.
 */
public class VastLoadable implements Loader.Loadable {

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final String vastXml;

    @NonNull
    private final Context context;

    /**
     * Volatile so a thread other than the loader sees the model written by load().
     */
    @Nullable
    private volatile VastModel vastModel;

    private volatile boolean canceled;

    public VastLoadable(@NonNull final Context context, @NonNull final MediaStorage mediaStorage,
            @NonNull final String vastXml) {
        this.context = context;
        this.mediaStorage = mediaStorage;
        this.vastXml = vastXml;
    }

    @Nullable
    public VastModel getResult() {
        return vastModel;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        final Vast vast = Vast.process(vastXml);
        if (vast == null) {
            // A parse failure from Vast.process is reported as IOException, like a failed media
            // download.
            throw new IOException("Failed to decode stream.");
        }
        final VastModel currentModel = VastModel.Processor.prepare(vast,
                new MediaPicker(context), new IconPicker(), new CompanionAdPicker(context));

        final String cacheUrl = resolveCacheUrl(currentModel);
        // A cache hit rewrites only the media model's cache status; newBuilder() carries the rest
        // of the prepared model over.
        if (cacheUrl != null) {
            VastLoadable.this.vastModel = currentModel.newBuilder()
                    .setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                        @NonNull
                        @Override
                        public VastMediaModel.Builder set(
                                @NonNull final VastMediaModel.Builder field) {
                            return field.setCacheStatus(
                                    new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                        }
                    })
                    .build();
        } else {
            VastLoadable.this.vastModel = currentModel;
        }
    }

    @Nullable
    private String resolveCacheUrl(@Nullable final VastModel currentModel) {
        // No media model means there is no URL to look up.
        if (currentModel == null || currentModel.mediaModel == null) {
            return null;
        }
        // Only a model still flagged IS_LOADING is looked up; other statuses keep their existing
        // cache state.
        if (currentModel.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
            // Returns a path only if the hashed file exists; the lookup also refreshes its
            // timestamp and evicts expired files.
            return mediaStorage.getCacheUrl(currentModel.mediaModel.mediaUrl);
        }
        return null;
    }

}
