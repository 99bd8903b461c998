package com.belbelix.sdk.nativeassets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belbelix.sdk.AdTestServer;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NativeAssetsAdPoolTest {

    private AdTestServer server;
    /**
     * Numbers each ad response. It is atomic because the server answers on its own threads.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new AdTestServer();
        server.on("/mediation", body ->
                "{\"commands\":[{\"type\":\"server\",\"network\":\"belbelix\",\"token\":\"t\",\"requestData\":\"r\"}]}");
        // Ad n gets text "text<n>", rating n and its own icon of (10 + n)×(20 + n). Ad 1's icon is
        // 11×21.
        server.on("/ad", body -> {
            int n = served.incrementAndGet();
            server.on("/icon" + n + ".png", b -> AdTestServer.png(10 + n, 20 + n));
            return "{\"ad\":{\"text\":\"text" + n + "\",\"callToAction\":\"Install " + n + "\",\"rating\":" + n
                    + ",\"url\":\"https://shop.example/" + n + "\",\"icon\":{\"url\":\"" + server.url("/icon" + n + ".png")
                    + "\"}},\"impressionUrls\":[\"" + server.url("/imp" + n) + "\"],\"clickUrls\":[\""
                    + server.url("/click" + n) + "\"]}";
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void fiveLoadsDeliverFiveAdsThatReportTheirImpressionAndClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        view.setText("ad");
        // The view becomes the activity content so impression checks can see it on screen.
        activity.setContentView(view);

        // Loads complete off the test thread, so concurrent collections are used.
        Map<NativeAssetsAd, NativeAssets> loaded = new ConcurrentHashMap<>();
        List<String> events = new CopyOnWriteArrayList<>();
        NativeAssetsAdCallback callback = new NativeAssetsAdCallback() {
            @Override
            public void onAdLoaded(NativeAssetsAd ad, NativeAssets assets) {
                loaded.put(ad, assets);
            }

            @Override
            public void onAdFailed(NativeAssetsAd ad, ResponseStatus status) {
                events.add("failed " + status);
            }

            @Override
            public void onAdOpened(NativeAssetsAd ad) {
                events.add("opened " + loaded.get(ad).getText());
            }

            @Override
            public void onAdClicked(NativeAssetsAd ad) {
                events.add("clicked " + loaded.get(ad).getText());
            }
        };
        // With the icon prefetched, its drawable and size are ready by the time onAdLoaded runs.
        NativeAssetsConfig.Builder config = new NativeAssetsConfig.Builder().prefetchIcon(true);
        for (int i = 0; i < 5; i++) {
            NativeAssetsAdPool.load(activity, "unit-1", config, callback);
        }
        AdTestServer.await(() -> loaded.size() == 5);

        HashSet<String> texts = new HashSet<>();
        // Sized 6 so that index n, from 1 to 5, holds ad n. Index 0 stays empty.
        NativeAssetsAd[] byNumber = new NativeAssetsAd[6];
        for (Map.Entry<NativeAssetsAd, NativeAssets> entry : loaded.entrySet()) {
            NativeAssets assets = entry.getValue();
            // Strips the "text" prefix to get n.
            int n = Integer.parseInt(assets.getText().toString().substring(4));
            byNumber[n] = entry.getKey();
            texts.add(assets.getText().toString());
            assertEquals("Install " + n, assets.getCallToAction().toString());
            assertEquals(n, assets.getRating().getValue(), 0.001);
            assertNotNull(assets.getIcon().getDrawable());
            assertEquals(10 + n, assets.getIcon().getWidth());
            assertEquals(20 + n, assets.getIcon().getHeight());
        }
        // Five distinct texts mean no response was handed to two loads.
        assertEquals(5, texts.size());

        // the view registered again for ad 2 reports ad 2 only
        byNumber[1].registerViewForImpression(view);
        // Registering the same view for ad 2 takes it away from ad 1.
        byNumber[2].registerViewForImpression(view);
        // Advances main-looper time 1.5 s so the impression's visibility timing can elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AdTestServer.await(() -> server.received("/imp2"));
        assertEquals(Arrays.asList("opened text2"), events);

        // The null entry is skipped. Only the real view gets the click handling.
        byNumber[2].registerViewsForClick(Arrays.asList((View) null, view));
        view.performClick();
        AdTestServer.await(() -> server.received("/click2"));
        assertEquals(Arrays.asList("opened text2", "clicked text2"), events);
        // Ad 1 lost the view before its impression, so it never reports one.
        assertFalse(server.received("/imp1"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/2", opened.getDataString());
        // The click must not send ad 2's impression a second time.
        assertTrue(server.requests.stream().filter(r -> r.startsWith("/imp2")).count() == 1);
    }
}
