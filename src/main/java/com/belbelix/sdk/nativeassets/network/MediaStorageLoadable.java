/*
 * Loader task that downloads an http or https media URL into MediaStorage and exposes the saved
 * file path. load() runs on a worker thread: MediaFetcher checks the scheme and runs an HttpClient
 * request whose MediaSaveFactory writes the response body into storage, but only for 2xx codes. A
 * non-HTTP scheme or a non-success response leaves the result null, which load() turns into an
 * IOException. result and the cancel flag are volatile so another thread can read the path or
 * request cancellation.
 */
package com.belbelix.sdk.nativeassets.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Utility class which helps to load media assets.
 */
@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final String url;

    /**
     * Stays null until a download succeeds; read it through getResult() after load() returns.
     */
    @Nullable
    private volatile String result;

    private volatile boolean isCanceled;

    public MediaStorageLoadable(@NonNull final MediaStorage mediaStorage,
            @NonNull final String url) {
        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        // Only sets the flag, which is reported back through isLoadCanceled().
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        final Uri uri = Uri.parse(url);
        // Other schemes, such as file or content, skip the download and leave result null, so the
        // check below throws.
        if (MediaFetcher.isHttpUri(uri)) {
            result = MediaFetcher.download(mediaStorage, uri);
        }
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    @VisibleForTesting
    static final class MediaFetcher {

        @VisibleForTesting
        static boolean isHttpUri(@NonNull final Uri uri) {
            final String scheme = uri.getScheme();
            // Matches the parsed scheme exactly; a relative URI has a null scheme and yields
            // false.
            return "http".equals(scheme)
                    || "https".equals(scheme);
        }

        @Nullable
        @VisibleForTesting
        static String download(@NonNull final MediaStorage mediaStorage, @NonNull final Uri uri)
                throws IOException {
            // The media download is not logged.
            final HttpClient client = new HttpClient(false);
            final String url = uri.toString();
            final HttpRequest request = new HttpRequest.Builder().setUrl(url).build();
            final ResponseContent<String> responseContent = client.execute(
                    request,
                    new MediaSaveFactory(mediaStorage, url)
            );
            // Null when the status was outside 200–299.
            return responseContent.getContent(); // return the file path
        }
    }

    @VisibleForTesting
    static final class MediaSaveFactory implements ResponseContentFactory<String> {

        @NonNull
        private final MediaStorage mediaStorage;

        @NonNull
        private final String url;

        @VisibleForTesting
        MediaSaveFactory(
                @NonNull final MediaStorage mediaStorage,
                @NonNull final String url) {
            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<String> create(final int responseCode,
                @NonNull final InputStream inputStream) throws IOException {
            // The stream is consumed inside the content constructor, so the save happens during
            // client.execute, before download() returns.
            return new MediaSaveContent(mediaStorage, url, responseCode, inputStream);
        }

        private static final class MediaSaveContent implements ResponseContent<String> {

            @Nullable
            private final String content;

            private MediaSaveContent(@NonNull final MediaStorage mediaStorage,
                    @NonNull final String url, final int responseCode,
                    @NonNull final InputStream inputStream) throws IOException {
                // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so 200–299 are saved; a 404, for
                // example, stores nothing and yields null content.
                if (responseCode >= HttpURLConnection.HTTP_OK &&
                        responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    // The request URL is the storage key, so the same URL always maps to the same
                    // cache file.
                    content = mediaStorage.save(inputStream, url);
                } else {
                    content = null;
                }
            }

            @Nullable
            @Override
            public String getContent() {
                return getSavedPath();
            }

            @Nullable
            public String getSavedPath() {
                return content;
            }
        }
    }
}
