/*
 * Caches the media file of a VAST native ad in local storage and reports the outcome through
 * VastMediaLoadingEventSubscriber instead of a return value or a listener. load wraps the media
 * URL in a MediaStorageLoadable bound to a MediaStorage whose entries use the native ad TTL, and
 * enqueues it on a named dispatcher. MediaStorageCallback then folds the loader's three outcomes
 * (completed, canceled, error) into one loaded or failed event.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.network.MediaStorageLoadable;
import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderStaticThreadDispatcher;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep
public class NativeAdVastCacheLoader {

    @NonNull
    private final Context context;

    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;

    @NonNull
    private final MediaStorage mediaStorage;

    public NativeAdVastCacheLoader(@NonNull Context context) {
        this.context = context;
        // The string names this dispatcher's thread; the key used for each queued job is the media
        // URL, passed in load.
        this.mediaLoader = new LoaderStaticThreadDispatcher("Belbelix_Loader_NativeAdMediaCache");
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final VastMediaModel mediaModel) {
        MediaStorageLoadable loadable = new MediaStorageLoadable(mediaStorage, mediaModel.mediaUrl);
        mediaLoader.enqueue(mediaModel.mediaUrl, loadable, new MediaStorageCallback() {
            @Override
            protected void onMediaLoaded(@NonNull String cacheUrl) {
                // Both events carry the original media URL, so a subscriber can match them to the
                // ad that asked for it; on success the cached location is sent alongside it.
                VastMediaLoadingEventSubscriber.sendLoaded(context, mediaModel.mediaUrl, cacheUrl);
            }

            @Override
            public void onFailed(@NonNull String message) {
                VastMediaLoadingEventSubscriber.sendError(context, mediaModel.mediaUrl, message);
            }
        });
    }

    @Keep
    abstract static class MediaStorageCallback implements Loader.Callback {

        /**
         * The cast holds because load enqueues only MediaStorageLoadable with this callback. A
         * null result means storage gave no cached location, which becomes a failure, so
         * onMediaLoaded never receives null.
         */
        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            String cacheUrl = ((MediaStorageLoadable) loadable).getResult();
            if (cacheUrl == null) {
                onFailed("Vast media url is null");
            } else {
                onMediaLoaded(cacheUrl);
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            // Cancellation is reported as an ordinary failure with a fixed message, so subscribers
            // only ever see loaded or error events.
            onFailed("Load canceled");
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull final IOException exception) {
            onFailed(exception.getMessage());
        }

        protected abstract void onMediaLoaded(@NonNull String cacheUrl);
        protected abstract void onFailed(@NonNull String message);
    }
}
