/*
 * Turns the VAST XML held in an AdData into a parsed VastModel and hands back an AdData that
 * carries it. load first checks that XML is present, then enqueues a VastLoadable on a
 * single-thread dispatcher, backed by a MediaStorage that uses the native ad TTL. VastCallback
 * maps the loader's completion, cancellation and error either to onLoaded with the rebuilt AdData
 * or to onFailed with an IOException. cancel works through the same dispatcher.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.network.VastLoadable;
import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdVastLoader {

    /**
     * Every failure reaches onFailed as an IOException, whether it comes from missing XML, a null
     * parse result, cancellation or the loader's own error.
     */
    public interface LoadListener {
        void onLoaded(@NonNull AdData adData);
        void onFailed(@NonNull IOException e);
    }

    @NonNull
    private final Context context;

    @NonNull
    private final LoaderSingleThreadDispatcher loader;

    @NonNull
    private final MediaStorage mediaStorage;

    public NativeAdVastLoader(@NonNull Context context) {
        this.context = context;
        this.loader = new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdMedia");
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final AdData adData, @NonNull final LoadListener listener) {
        // A missing tag or empty XML fails at once, on the caller's thread, and nothing is
        // enqueued.
        if (adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            listener.onFailed(new IOException("coreAdData doesn't contains VAST xml"));
            return;
        }
        VastLoadable loadable = new VastLoadable(context, mediaStorage, adData.vastTag.xml);
        loader.enqueue(loadable, new VastCallback() {

            @Override
            void onVastLoaded(@NonNull final VastModel vast) {
                // Only the vast tag changes here, by applying a Setter to the tag's builder; all
                // other fields come from adData.newBuilder().
                final AdData newAdData = adData.newBuilder()
                        .setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                            @Override
                            public AdData.VastTag.Builder set(@NonNull AdData.VastTag.Builder builder) {
                                return builder.setVast(vast);
                            }
                        })
                        .build();

                listener.onLoaded(newAdData);
            }

            @Override
            void onFailed(@NonNull IOException e) {
                listener.onFailed(e);
            }
        });
    }

    /**
     * Acts on this instance's dispatcher. If the dispatcher then reports a cancellation, the
     * listener gets an IOException with the message "Load canceled".
     */
    public void cancel() {
        loader.cancel();
    }

    @Keep
    private abstract static class VastCallback implements Loader.Callback {

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The cast holds because load enqueues only VastLoadable with this callback.
            VastLoadable vastLoadable = (VastLoadable) loadable;
            VastModel vast = vastLoadable.getResult();
            // A null result becomes an IOException with the message "Vast is null", so
            // onVastLoaded never receives null.
            if (vast == null) {
                onFailed(new IOException("Vast is null"));
            } else {
                onVastLoaded(vast);
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull final IOException e) {
            onFailed(e);
        }

        abstract void onVastLoaded(@NonNull VastModel vast);
        abstract void onFailed(@NonNull IOException e);
    }
}
