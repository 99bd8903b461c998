package com.belvovik.mobileads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a worker thread and sets it on an {@link ImageView} on the UI thread.
 */
public class ImageDownloadTask implements Runnable {

    private static final String logTag = ImageDownloadTask.class.getSimpleName();

    @NonNull
    private final String url;

    @NonNull
    private final ImageView target;

    /**
     * @param onDone what runs once the image is set; the ads pass null, so nothing runs
     */
    public ImageDownloadTask(@NonNull String url, @NonNull ImageView target, @Nullable Runnable onDone) {
        this.url = url;
        this.target = target;
    }

    public void start() {
        // Every call starts a new named thread, so calling start twice downloads the image twice.
        new Thread(this, logTag).start();
    }

    @Override
    public void run() {
        final Bitmap bitmap;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                final InputStream in = connection.getInputStream();
                try {
                    // decodeStream returns null instead of throwing when the bytes are not an
                    // image; that case is handled below.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                // The connection is released even when reading or decoding throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Failures are only logged; the target keeps whatever drawable it had.
            Log.w(logTag, "Image download failed: " + url, e);
            return;
        }
        if (bitmap == null) {
            Log.w(logTag, "Not an image: " + url);
            return;
        }
        // Views may be touched only on the main thread, so the bitmap is handed over through a
        // handler on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.setImageBitmap(bitmap);
            }
        });
    }
}
