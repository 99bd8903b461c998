package com.belbelix.sdk.nativeassets.mediation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;

import java.io.IOException;

/**
 * Downloads the icon, image and AdChoices icon of an ad into drawables; the size of each image is
 * taken from the downloaded bitmap. Any failed download fails the load.
 */
public class NativeAdResourceLoader {

    /**
     * Told on the thread that started the load.
     */
    public interface Listener {
        void onAllResourceLoaded(@NonNull AdData adData);

        void onFailedToLoad(@NonNull IOException e);
    }

    @NonNull
    private final Context context;
    private final boolean loadIcon;
    private final boolean loadImage;
    private final boolean loadAdChoiceIcon;

    @Nullable
    private Loader loader;

    /**
     * Prefetches all three images.
     */
    public NativeAdResourceLoader(@NonNull Context context) {
        this(context, true, true, true);
    }

    public NativeAdResourceLoader(@NonNull Context context, boolean loadIcon, boolean loadImage, boolean loadAdChoiceIcon) {
        // Holds the application context, so a long download does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.loadIcon = loadIcon;
        this.loadImage = loadImage;
        this.loadAdChoiceIcon = loadAdChoiceIcon;
    }

    public void load(@NonNull final AdData adData, @NonNull final Listener listener) {
        // A new load replaces any earlier one; only one loader is kept at a time.
        release();
        final ResourceLoadable loadable = new ResourceLoadable(adData);
        loader = new Loader("Belbelix_Loader_NativeAdResources");
        loader.startLoading(loadable, new Loader.Callback() {
            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable l) {
                listener.onAllResourceLoaded(loadable.result);
            }

            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable l) {
                // A cancel is reported as a failure, so the listener only ever sees success or an
                // IOException.
                listener.onFailedToLoad(new IOException("Load canceled"));
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable l, @NonNull IOException exception) {
                listener.onFailedToLoad(exception);
            }
        });
    }

    public void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    private final class ResourceLoadable implements Loader.Loadable {

        @NonNull
        private volatile AdData result;
        private volatile boolean canceled;

        ResourceLoadable(@NonNull AdData adData) {
            this.result = adData;
        }

        @Override
        public void cancelLoad() {
            canceled = true;
        }

        @Override
        public boolean isLoadCanceled() {
            return canceled;
        }

        @Override
        public void load() throws IOException {
            final NativeAdData.AdData core = result.coreAdData;
            AdData.Builder builder = result.newBuilder();
            // An image is fetched only when it is enabled and its url is non-empty. Otherwise the
            // asset is left as received.
            if (loadIcon && core.icon != null && !TextUtils.isEmpty(core.icon.url)) {
                // Downloads run one after another. The first one that throws skips the rest and
                // fails the whole load.
                builder.setIcon(download(core.icon.url));
            }
            if (loadImage && core.image != null && !TextUtils.isEmpty(core.image.url)) {
                builder.setImage(download(core.image.url));
            }
            if (loadAdChoiceIcon && core.adChoice != null && core.adChoice.icon != null
                    && !TextUtils.isEmpty(core.adChoice.icon.url)) {
                final NativeAdData.Setter<NativeAdData.AdData.Image.Builder> icon = download(core.adChoice.icon.url);
                // The setter edits the existing AdChoice builder, so its click url and the icon
                // url are kept.
                builder.setAdChoice(new NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder>() {
                    @Override
                    public NativeAdData.AdData.AdChoice.Builder set(NativeAdData.AdData.AdChoice.Builder field) {
                        return field.setIcon(icon);
                    }
                });
            }
            // result is replaced only after every download has succeeded; on an error it keeps the
            // input data.
            result = builder.build();
        }

        @NonNull
        private NativeAdData.Setter<NativeAdData.AdData.Image.Builder> download(@NonNull String url) throws IOException {
            HttpResponse<byte[]> response = new HttpClient().execute(new HttpRequest.Builder().setUrl(url).build());
            byte[] bytes = response.getContent();
            // Any status of 400 or above fails. Lower codes go on to decoding.
            if (response.getStatusCode() >= 400) {
                throw new ServerException("Image not loaded: " + url);
            }
            // decodeByteArray returns null for bytes that are not a decodable image.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new IOException("Image not decoded: " + url);
            }
            return new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                @Override
                public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder field) {
                    // The size comes from the bitmap and replaces any size the server gave; a
                    // 300x250 bitmap sets 300 and 250. The url is kept because the field builder
                    // starts from the existing image.
                    return field.setWidth(bitmap.getWidth())
                            .setHeight(bitmap.getHeight())
                            .setDrawable(new BitmapDrawable(context.getResources(), bitmap));
                }
            };
        }
    }
}
