package com.belbelix.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbelix.sdk.AdTestServer;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.network.AdServer;
import com.belbelix.sdk.vast.widget.NativeVastView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class NativeAdPoolTest {

    /**
     * Tells the SDK to fetch the ad from the server. Its token and requestData reach the /ad body,
     * and the /ad route decides its reply from that body.
     */
    private static final String SERVER_COMMAND =
            "{\"type\":\"server\",\"network\":\"belbelix\",\"token\":\"t\",\"requestData\":\"r\"}";

    private AdTestServer server;
    private Activity activity;
    /**
     * Callbacks write to this list while await reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final NativeAdCallback callback = new NativeAdCallback() {
        @Override
        public void onAdLoaded(NativeAd nativeAd) {
            events.add("loaded");
        }

        @Override
        public void onAdFailed(NativeAd nativeAd, ResponseStatus status) {
            events.add("failed " + status);
        }

        @Override
        public void onAdOpened(NativeAd nativeAd) {
            events.add("opened");
        }

        @Override
        public void onAdClicked(NativeAd nativeAd) {
            events.add("clicked");
        }

        @Override
        public void onAdCompleted(NativeAd nativeAd) {
            events.add("completed");
        }

        @Override
        public void onAdClosed(NativeAd nativeAd) {
            events.add("closed");
        }
    };

    /**
     * extra is placed before the closing brace of "ad", so it must begin with a comma.
     */
    private String ad(String title, String extra) {
        return "{\"ad\":{\"title\":\"" + title + "\",\"text\":\"Text\",\"callToAction\":\"Install\",\"rating\":4.5,"
                + "\"url\":\"https://shop.example/app\",\"icon\":{\"url\":\"" + server.url("/icon.png") + "\"},"
                + "\"image\":{\"url\":\"" + server.url("/image.png") + "\"}" + extra + "},"
                + "\"impressionUrls\":[\"" + server.url("/imp") + "\"],\"clickUrls\":[\"" + server.url("/click") + "\"]}";
    }

    @Before
    public void setUp() throws Exception {
        server = new AdTestServer();
        // The unit name is in the request body; an Integer reply is sent as a bare status.
        server.on("/mediation", body -> body.contains("unit-error") ? (Object) 500
                : "{\"commands\":[" + SERVER_COMMAND + "]}");
        server.on("/ad", body -> body.contains("unit-empty") ? (Object) 204 : ad("Title", ""));
        server.on("/icon.png", body -> AdTestServer.png(8, 8));
        server.on("/image.png", body -> AdTestServer.png(32, 18));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private NativeAd loadAndWait(String unit, NativeAdView.Builder builder) {
        NativeAd ad = NativeAdPool.load(activity, unit, builder, callback);
        // Waits for the first callback, whether load or failure.
        AdTestServer.await(() -> !events.isEmpty());
        return ad;
    }

    @Test
    public void loadRenderImpressionAndClick() {
        NativeAd ad = loadAndWait("unit-1", ListNativeAdView.BUILDER);
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(server.received("/mediation") && server.received("/ad") && server.received("/icon.png"));
        // The token from the mediation command must be forwarded in the /ad request.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/ad ") && r.contains("\"token\":\"t\"")));

        NativeAdView view = ad.renderAdView();
        activity.setContentView(view);
        assertEquals("Title", ((TextView) view.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Text", ((TextView) view.findViewById(R.id.native_ad_text)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.native_ad_call_to_action)).getText().toString());
        assertEquals(4.5f, ((RatingBar) view.findViewById(R.id.native_ad_star_rating)).getRating(), 0.01);
        assertNotNull(((ImageView) view.findViewById(R.id.native_ad_icon)).getDrawable());

        // 1.5 s of looper time with the view on screen lets the impression be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AdTestServer.await(() -> server.received("/imp"));
        assertEquals(Arrays.asList("loaded", "opened"), events);

        view.findViewById(R.id.native_ad_title).performClick();
        AdTestServer.await(() -> server.received("/click"));
        assertEquals(Arrays.asList("loaded", "opened", "clicked"), events);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/app", opened.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Counts by equality, so a second impression after the click would show here.
        assertEquals(1, server.requests.stream().filter(r -> r.equals("/imp")).count());
    }

    @Test
    public void emptyErrorAndWaterfall() {
        loadAndWait("unit-empty", ListNativeAdView.BUILDER);
        assertEquals(Arrays.asList("failed EMPTY"), events);

        events.clear();
        loadAndWait("unit-error", ListNativeAdView.BUILDER);
        assertEquals(Arrays.asList("failed ERROR"), events);

        // an unknown network and an empty server reply are skipped for the next command
        server.on("/mediation", body -> "{\"commands\":[{\"type\":\"client\",\"network\":\"nope\",\"token\":\"a\"},"
                + SERVER_COMMAND.replace("\"r\"", "\"unit-empty\"") + ",{\"type\":\"show\",\"network\":\"belbelix\","
                + "\"token\":\"s\"," + ad("Shown", "").substring(1) + "]}");
        events.clear();
        NativeAd ad = loadAndWait("unit-waterfall", ListNativeAdView.BUILDER);
        assertEquals(Arrays.asList("loaded"), events);
        assertEquals("Shown", ((TextView) ad.renderAdView().findViewById(R.id.native_ad_title)).getText().toString());

        // the pool hands out the same ad for the same builder, a new one for another builder
        assertSame(ad, NativeAdPool.load(activity, "unit-waterfall", ListNativeAdView.BUILDER, callback));
        assertNotSame(ad, NativeAdPool.load(activity, "unit-waterfall", GridNativeAdView.BUILDER, callback));
    }

    @Test
    public void gridFeedAndFullscreenTemplates() {
        String[] units = {"unit-grid", "unit-feed", "unit-full"};
        NativeAdView.Builder[] builders = {GridNativeAdView.BUILDER, FeedNativeAdView.BUILDER, FullscreenNativeAdView.BUILDER};
        for (int i = 0; i < units.length; i++) {
            events.clear();
            NativeAdView view = loadAndWait(units[i], builders[i]).renderAdView();
            assertEquals(units[i], Arrays.asList("loaded"), events);
            assertEquals("Title", ((TextView) view.findViewById(R.id.native_ad_title)).getText().toString());
            assertEquals("Install", ((TextView) view.findViewById(R.id.native_ad_call_to_action)).getText().toString());
            assertNotNull(units[i], view.getCoverImageView().getDrawable());
            if (view instanceof GridNativeAdView) {
                // a narrow column in a tall list: the square keeps to the column's width
                new FrameLayout(activity).addView(view);
                view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
                // The height follows the 200 px width, not the 1000 px the parent allows.
                assertEquals(200, view.getMeasuredHeight());
            }
        }
        // The fullscreen unit comes last, so the latest dialog is its own, and only its events are
        // in the list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.native_ad_self_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "closed"), events);
    }

    private String videoAd(String media) {
        String vast = "<?xml version=\"1.0\"?><VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>t</AdSystem>"
                + "<AdTitle>t</AdTitle><Impression>" + server.url("/vast-imp") + "</Impression><Creatives><Creative>"
                + "<Linear><Duration>00:00:01</Duration><MediaFiles><MediaFile delivery=\"progressive\" "
                + "type=\"video/mp4\" width=\"640\" height=\"360\">" + server.url(media)
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        // Replaces the mediation route for the rest of the test, now with video allowed.
        server.on("/mediation", body -> "{\"videoAllowed\":true,\"commands\":[" + SERVER_COMMAND + "]}");
        // quote escapes the XML into a JSON string literal.
        return ad("Video", ",\"vast\":" + org.json.JSONObject.quote(vast));
    }

    @Test
    public void dynamicTemplateWithVideo() {
        String videoAd = videoAd("/video.mp4");
        server.on("/ad", body -> videoAd);
        // Four bytes, not a playable file; only the download matters.
        server.on("/video.mp4", body -> new byte[]{0, 0, 0, 24});
        server.on("/handshake", body -> "{\"templateUrl\":\"" + server.url("/template") + "\"}");
        server.on("/template", body -> "{\"portrait\":{\"widget\":\"" + DynamicNativeAdView.class.getName() + "\","
                + "\"properties\":[],\"views\":[{\"widget\":\"LinearLayout\",\"properties\":[{\"name\":\"orientation\","
                + "\"value\":\"vertical\"}],\"views\":[{\"widget\":\"TextView\",\"properties\":[{\"name\":\"id\","
                + "\"value\":\"native_ad_title\"}]},{\"widget\":\"FrameLayout\",\"properties\":[{\"name\":\"id\","
                + "\"value\":\"native_ad_media_container\"},{\"name\":\"layout_height\",\"value\":180}]}]}]}}");

        NativeAdView view = loadAndWait("unit-video", DynamicNativeAdView.BUILDER).renderAdView();
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(server.received("/handshake") && server.received("/template"));
        // Found by position: the template's TextView is the first child of the LinearLayout.
        assertEquals("Video", ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getText().toString());
        NativeVastView vastView = view.getMediaContainerView().findViewById(R.id.avo_vast_native_view);
        assertNotNull(vastView);

        // Completion is signalled directly; no playback takes place.
        vastView.onPlaybackCompleted();
        // /video-report has no route and gets 404, but it is still recorded.
        AdTestServer.await(() -> server.received("/video-report"));
        assertEquals(Arrays.asList("loaded", "completed"), events);
    }

    @Test
    public void destroyedWhileItsVastLoadsCachesNoVideo() throws Exception {
        String videoAd = videoAd("/late.mp4");
        server.on("/ad", body -> videoAd);
        server.on("/late.mp4", body -> new byte[]{0, 0, 0, 24});
        NativeAd ad = NativeAdPool.load(activity, "unit-late", ListNativeAdView.BUILDER, callback);
        AdTestServer.await(() -> server.received("/image.png"));
        // Gives the image downloads time to finish so the VAST load has begun before the destroy.
        Thread.sleep(300);
        // the images are in and the VAST load starts; the ad is destroyed before it ends
        shadowOf(Looper.getMainLooper()).idle();
        ad.destroy();
        // About 0.5 s for a late media request to show up.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(server.received("/late.mp4"));
    }

    @Test
    public void expiredTemplateIsReloadedBeforeTheAdIsReported() throws Exception {
        // a template host beside the ad server, so that a slow template holds up no ad reply
        AdTestServer templates = new AdTestServer();
        // Creating the second server pointed AdServer at it; this points AdServer back at the ad
        // server.
        AdServer.setBaseUrl(server.url("/"));
        String template = "{\"portrait\":{\"widget\":\"" + DynamicNativeAdView.class.getName()
                + "\",\"properties\":[],\"views\":[]},\"ttlSeconds\":0}";
        templates.on("/template", body -> template);
        server.on("/handshake", body -> "{\"templateUrl\":\"" + templates.url("/template") + "\"}");
        NativeAd ad = loadAndWait("unit-stale", DynamicNativeAdView.BUILDER);

        // the stored template has expired: the ad is told once, after a reload that takes longer than the ad
        templates.on("/template", body -> {
            // The reload takes a second, longer than the ad reply.
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            return template;
        });
        AdUnitStorage storage = AdUnitStorage.getInstance("unit-stale", AdType.NATIVE);
        DynamicLayoutTemplate stale = storage.getDynamicLayoutTemplate();
        events.clear();
        ad.reloadAd();
        // A reference comparison: the stored template must have been replaced, and an event must
        // have come.
        AdTestServer.await(() -> storage.getDynamicLayoutTemplate() != stale && !events.isEmpty());
        // Exactly one "loaded": the ad is reported once, after the reload.
        assertEquals(Arrays.asList("loaded"), events);
        templates.close();
    }
}
