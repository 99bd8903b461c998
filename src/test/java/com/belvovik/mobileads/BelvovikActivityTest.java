package com.belvovik.mobileads;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.belvovik.mobileads.ads.BelvovikRewardedVideo;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Lets the SDK's own classes be loaded through Robolectric's instrumenting class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belvovik.mobileads")
public class BelvovikActivityTest {

    /**
     * Listener callbacks in order. Assertions compare the whole list, so both order and count
     * matter.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BelvovikInterstitial load(BelvovikInterstitial ad) {
        ad.setListener(new BelvovikListener() {
            @Override public void onAdFailedToLoad(BelvovikError error) { events.add("failed:" + error); }
            @Override public void onAdLeftApplication() { events.add("left"); }
            @Override public void onAdOpened() { events.add("opened"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        ad.setOnRewardedListener(new OnRewardedListener() {
            @Override public void onAdReward(int amount) { events.add("reward:" + amount); }
        });
        ad.loadAd();
        // The offered content is ready as soon as loadAd returns.
        assertTrue(ad.isAdReady());
        return ad;
    }

    private ActivityController<BelvovikActivity> show(BelvovikInterstitial ad) {
        ad.show(host);
        // show only starts an activity from the host; the test builds BelvovikActivity from that
        // captured intent.
        final Intent intent = shadowOf(host).getNextStartedActivity();
        final ActivityController<BelvovikActivity> controller = Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    private void offerVideo(String zone, String reward) throws Exception {
        final File video = new File(host.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        BelvovikInterstitial.offerVideo(host, zone, "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">https://ad.example/clip.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives><Extensions><Extension type=\"reward\">" + reward
                + "</Extension></Extensions></InLine></Ad></VAST>", video);
    }

    @Test
    public void htmlAdOpensLinksInBrowserAndClosesAfterDelay() {
        BelvovikInterstitial.offerHtml("zh", "<html><body><a href=\"https://ad.example/landing\">Go</a></body></html>");
        final ActivityController<BelvovikActivity> controller = show(load(new BelvovikInterstitial("zh")));
        final BelvovikActivity activity = controller.get();
        final HtmlAdView view = (HtmlAdView) activity.findViewById(R.id.interstitial_ad);
        assertSame(activity.findViewById(R.id.container), view.getParent());
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("https://ad.example/landing"));

        // "opened" is reported only once the page has finished loading.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals(Arrays.asList("opened"), events);
        final View close = activity.findViewById(R.id.closeButton);
        // The close button is still hidden at 1400 ms and is shown by 1500 ms.
        ShadowLooper.idleMainLooper(1400, MILLISECONDS);
        assertEquals(View.GONE, close.getVisibility());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());

        // A link in the page opens BelvovikBrowser and reports "left".
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://ad.example/landing");
        final Intent browserIntent = shadowOf(activity).getNextStartedActivity();
        final BelvovikBrowser browser = Robolectric.buildActivity(BelvovikBrowser.class, browserIntent).setup().get();
        final WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://ad.example/landing", shadowOf(page).getLastLoadedUrl());
        assertEquals(Arrays.asList("opened", "left"), events);

        close.performClick();
        assertTrue(activity.isFinishing());
        // "closed" comes only when the activity is destroyed, not when it starts finishing.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("opened", "left", "closed"), events);
    }

    @Test
    public void rewardedVideoPlaysRewardsAndShowsPostRoll() throws Exception {
        // The image is served over loopback, so a real download is needed to replace the default
        // drawable.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/reward_default.png"));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reward.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        offerVideo("zv", "<Reward enabled=\"true\" amount=\"25\" type=\"coins\" image=\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/reward.png\"/>");
        final ActivityController<BelvovikActivity> controller = show(load(new BelvovikRewardedVideo("zv")));
        final BelvovikActivity activity = controller.get();
        assertEquals("Watch the whole video to earn 25 coins",
                ((TextView) activity.findViewById(R.id.videoRewardLabel)).getText().toString());
        final ImageView image = (ImageView) activity.findViewById(R.id.videoRewardImage);
        // Waits up to 1000 x 20 ms = 20 s. The looper is idled so that a result posted to the main
        // thread is delivered.
        for (int i = 0; i < 1000 && !downloaded(image); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        server.stop(0);
        assertTrue(downloaded(image));
        activity.findViewById(R.id.videoStartButton).performClick();
        final VideoAdView view = (VideoAdView) activity.findViewById(R.id.interstitial_ad);
        final ShadowVideoView video = shadowOf((VideoView) view.videoView);
        // Cache entries are named from the zone: "zv" + "vd" gives "zvvd". The same zone prefix
        // gives the "vst" file and the "tm" preference key.
        final File cached = new File(FileUtils.getCacheDirectory(activity), "zvvd");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(Uri.fromFile(cached).toString(), video.getVideoURIString());
        assertEquals(Arrays.asList("opened"), events);

        // Back is ignored during playback, even 5 s in.
        ShadowLooper.idleMainLooper(5, SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Completion grants the reward and shows the post-roll, but the activity stays open until
        // close is clicked.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("opened", "reward:25"), events);
        assertEquals("You earned 25 coins", ((TextView) activity.findViewById(R.id.videoRewardLabel)).getText().toString());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("opened", "reward:25", "closed"), events);
        // The cached video is deleted once the activity is destroyed.
        assertFalse(cached.exists());
    }

    @Test
    public void staleCachedVideoIsDeletedAndFails() throws Exception {
        offerVideo("zs", "");
        final BelvovikInterstitial ad = load(new BelvovikInterstitial("zs"));
        final File directory = FileUtils.getCacheDirectory(host);
        assertTrue(new File(directory, "zsvst").exists());
        // 61 minutes past the load is beyond the cache lifetime. Showing then fails with
        // REQUEST_FAILED and removes both files and the "zstm" preference.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertTrue(show(ad).get().isFinishing());
        assertEquals(Arrays.asList("failed:REQUEST_FAILED"), events);
        assertFalse(new File(directory, "zsvst").exists());
        assertFalse(new File(directory, "zsvd").exists());
        assertFalse(host.getSharedPreferences(VideoAdView.CACHE_PREFS, Context.MODE_PRIVATE).contains("zstm"));
    }

    @Test
    public void disabledRewardPlaysAtOnceAndClosesAfterPlaybackWithoutReward() throws Exception {
        offerVideo("zd", "<Reward enabled=\"false\" amount=\"5\"/>");
        final BelvovikActivity activity = show(load(new BelvovikRewardedVideo("zd"))).get();
        // With the reward disabled, there is no start button and playback begins at once.
        assertNull(activity.findViewById(R.id.videoStartButton));
        final VideoAdView view = (VideoAdView) activity.findViewById(R.id.interstitial_ad);
        ShadowLooper.idleMainLooper(2, SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Completion finishes the activity with no reward event. "closed" is also absent because
        // the activity is never destroyed here.
        shadowOf((VideoView) view.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("opened"), events);
    }

    @Test
    public void secondDisplayRequestIsRefused() {
        BelvovikInterstitial.offerHtml("z2", "<html></html>");
        final ActivityController<BelvovikActivity> controller = show(load(new BelvovikInterstitial("z2")));
        // A second intent to an activity already on screen reports ALREADY_DISPLAYED and finishes
        // it.
        controller.newIntent(new Intent());
        assertEquals(Arrays.asList("failed:ALREADY_DISPLAYED"), events);
        assertTrue(controller.get().isFinishing());
    }

    private static boolean downloaded(ImageView image) {
        // The image counts as downloaded only when it holds a bitmap not created from the default
        // reward resource.
        return image.getDrawable() instanceof BitmapDrawable && shadowOf(((BitmapDrawable) image.getDrawable())
                .getBitmap()).getCreatedFromResId() != R.drawable.reward_default;
    }
}
