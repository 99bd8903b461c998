package com.belbelix.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belbelix.sdk.AdTestServer;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Shared by the in-feed tests: the server replies, a callback that records events, a pool of ads.
 */
public final class StreamTestSupport {

    /**
     * Serves ads titled "Feed ad" and a handshake with ad slots at 2, 12, 22, ...
     */
    public static void serve(AdTestServer server) {
        // Any handshake whose request body contains "fail", as the unit "feed-fail" does, gets a
        // 500. The cast gives both branches of the conditional a common type. The TTL is 600000
        // ms, 1..2 ads are pooled, and slots fall at 2, 12, 22.
        server.on("/handshake", body -> body.contains("fail") ? (Object) 500
                : "{\"inFeed\":{\"ttlMillis\":600000,\"capacity\":{\"min\":1,\"max\":2},\"first\":2,\"interval\":10}}");
        // A single server-side command, so each ad is fetched from /ad on this same server.
        server.on("/mediation", body -> "{\"commands\":[{\"type\":\"server\",\"network\":\"belbelix\",\"token\":\"t\","
                + "\"requestData\":\"r\"}]}");
        // The "url" is what a click opens. Icon and image are served locally so that loading them
        // never leaves the test server.
        server.on("/ad", body -> "{\"ad\":{\"title\":\"Feed ad\",\"text\":\"Text\",\"callToAction\":\"Install\","
                + "\"url\":\"https://shop.example/app\",\"icon\":{\"url\":\"" + server.url("/icon.png") + "\"},"
                + "\"image\":{\"url\":\"" + server.url("/image.png") + "\"}},\"impressionUrls\":[],\"clickUrls\":[]}");
        server.on("/icon.png", body -> AdTestServer.png(8, 8));
        server.on("/image.png", body -> AdTestServer.png(32, 18));
    }

    /**
     * Only load outcomes are recorded. Open, click, complete and close are ignored.
     */
    public static StreamNativeAdCallback recorder(List<String> events) {
        return new StreamNativeAdCallback() {
            public void onStreamAdLoadFailed() {
                events.add("load failed");
            }

            public void onAdLoaded(NativeAd nativeAd) {
                events.add("loaded");
            }

            public void onAdFailed(NativeAd nativeAd, com.belbelix.sdk.mediation.ResponseStatus status) {
                events.add("failed");
            }

            public void onAdOpened(NativeAd nativeAd) {
            }

            public void onAdClicked(NativeAd nativeAd) {
            }

            public void onAdCompleted(NativeAd nativeAd) {
            }

            public void onAdClosed(NativeAd nativeAd) {
            }
        };
    }

    /**
     * A source holding count ready ads, which dequeueAd hands out in turn.
     */
    public static StreamAdSource sourceWithAds(Context context, int count) {
        // The handler is bound to the main looper, so anything the source posts runs only when a
        // test idles that looper.
        StreamAdSource source = new StreamAdSource("pool", new StreamAdSource.Settings.SettingsBuilder().build(),
                new ArrayDeque<NativeAdImpl>(), new Handler(Looper.getMainLooper()));
        for (int i = 0; i < count; i++) {
            // Entries get 600000 ms each so they cannot expire during a test.
            source.entries.add(new StreamAdSource.Entry(new NativeAdImpl(context, "pool", null, null,
                    new StandaloneVisibilityChecker(), null, false), 600000));
        }
        return source;
    }
}
