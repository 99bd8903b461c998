package com.appspot.sohguanh.BarcodeMakerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AdService;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.belbelix.sdk.network.AdServer;
import com.belvovik.mobileads.BelvovikActivity;
import com.belvovik.mobileads.ads.BelvovikInterstitial;
import com.belvovik.mobileads.ads.BelvovikNativeAd;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the banners, the appwall and BarcodeSingle against a local HTTP server. The server serves
 * an icon, the own app list and Belbelix mediation replies; the other networks get their ads
 * through static offer methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String icon;
    /** Belbelix fills left to hand out; each mediation request takes one. */
    private final AtomicInteger belbelixFills = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // These classes keep offered ads and counters in static state. Resetting before every test
        // keeps ads and impressions from an earlier test out of this one.
        StartAppNativeAd.reset();
        AppnextAPI.reset();
        BelvovikNativeAd.reset();
        NativeAd.reset();
        Interstitial.reset();
        StartAppAd.reset();
        AdService.reset();
        InterstitialAd.reset();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 transparent PNG decodes with BitmapFactory, so icon views end up with a drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        // Port 0 lets the system pick a free port; the base URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        icon = base + "icon.png";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            if (path.equals("/icon.png")) {
                body = png.toByteArray();
            } else if (path.equals("/applist.json")) {
                body = ("[" + own("Own one", "4.8", "Open") + "," + own("Own two", "3.9", "See") + "]")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/mediation")) {
                // Hands out at most the count set by the test, numbered downward. With 2 set, the
                // first request gets "Bel 2", the second "Bel 1", and later ones an empty body.
                int n = belbelixFills.getAndDecrement();
                if (n > 0) {
                    body = ("{\"commands\":[{\"type\":\"show\",\"network\":\"belbelix\",\"token\":\"t\",\"ad\":{\"text\":\"Bel "
                            + n + "\",\"callToAction\":\"Go\",\"url\":\"http://127.0.0.1/bel\",\"rating\":4.1,\"icon\":{\"url\":\"" + icon
                            + "\",\"width\":8,\"height\":8}}}]}").getBytes(StandardCharsets.UTF_8);
                }
            }
            // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AdServer.setBaseUrl(base);
        // MyBanner reads the own list from a static field, set here by reflection to the local
        // server.
        Field url = MyBanner.class.getDeclaredField("DOWNLOAD_LIST_URL");
        url.setAccessible(true);
        url.set(null, base + "applist.json");
    }

    private String own(String desc, String rating, String button) {
        return "{\"app\":\"own\",\"url\":\"http://127.0.0.1/own\",\"icon\":\"" + icon + "\",\"desc\":\"" + desc
                + "\",\"rating\":\"" + rating + "\",\"btn_text\":\"" + button + "\"}";
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Polls until the condition holds or time runs out, running the main looper each round so
     * posted UI work happens, such as setting a downloaded bitmap. A timeout does not fail here;
     * the assertions after the call do.
     */
    static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RelativeLayout inflate(int layout) {
        return (RelativeLayout) LayoutInflater.from(context).inflate(layout, null);
    }

    private static String text(RelativeLayout rl, int id) {
        return ((TextView) rl.findViewById(id)).getText().toString();
    }

    private static boolean hasIcon(RelativeLayout rl, int id) {
        return ((ImageView) rl.findViewById(id)).getDrawable() != null;
    }

    @Test
    public void bannersFillTheirViewsFromDeliveredAdsAndRotate() throws Exception {
        NativeAdDetails start1 = new NativeAdDetails("Start one", 4.5, icon);
        StartAppNativeAd.offer(start1);
        StartAppNativeAd.offer(new NativeAdDetails("Start two", 3.0, icon));
        AppnextAd next1 = new AppnextAd("Next one", "4.2", "Get", icon);
        AppnextAPI.offer(next1);
        AppnextAPI.offer(new AppnextAd("Next two", "3.3", "Play", icon));
        BelvovikNativeAd vov1 = new BelvovikNativeAd("Vov one", "Try", 4.0, icon);
        BelvovikNativeAd.offer(vov1);
        BelvovikNativeAd.offer(new BelvovikNativeAd("Vov two", "Buy", 2.5, icon));
        NativeAd.offer("Face one", "Open", 4.0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        NativeAd.offer("Face two", "Shop", null, null);
        // Two mediation fills, matching the 2 ads asked for by the BelbelixBanner below.
        belbelixFills.set(2);

        final RelativeLayout s = inflate(R.layout.startapp_banner), a = inflate(R.layout.appnext_banner),
                v = inflate(R.layout.belvovik_banner), f = inflate(R.layout.facebook_banner),
                b = inflate(R.layout.belbelix_banner), m = inflate(R.layout.my_banner);
        StartappBanner startapp = new StartappBanner("p", s, 5, context);
        AppnextBanner appnext = new AppnextBanner("p", a, 5, context);
        BelvovikBanner belvovik = new BelvovikBanner("z", v, 5, context);
        FacebookBanner facebook = new FacebookBanner("p", f, 5, context);
        BelbelixBanner belbelix = new BelbelixBanner("p", b, 2, context);
        MyBanner mine = new MyBanner("sgh", m, 0, context);
        // Waits for the icons of the banners that fill on arrival and for both Belbelix ads to
        // load.
        waitFor(10000, () -> hasIcon(s, R.id.startapp_banner_icon) && hasIcon(a, R.id.appnext_banner_icon)
                && hasIcon(v, R.id.belvovik_banner_icon) && hasIcon(m, R.id.sgh_banner_icon)
                && belbelix.arrayList.size() == 2);

        // these show the first ad on arrival
        assertEquals("Start one", text(s, R.id.startapp_banner_title));
        assertEquals("4.5", text(s, R.id.startapp_banner_rating));
        assertEquals("Install", text(s, R.id.startapp_banner_install));
        assertEquals("Next one", text(a, R.id.appnext_banner_title));
        assertEquals("4.2", text(a, R.id.appnext_banner_rating));
        assertEquals("Get", text(a, R.id.appnext_banner_install));
        assertEquals("Vov one", text(v, R.id.belvovik_banner_title));
        assertEquals("4.0", text(v, R.id.belvovik_banner_rating));
        assertEquals("Try", text(v, R.id.belvovik_banner_install));
        assertEquals("Own one", text(m, R.id.sgh_banner_title));
        assertEquals("4.8", text(m, R.id.sgh_banner_rating));
        assertEquals("Open", text(m, R.id.sgh_banner_install));
        // these on the first rotation
        assertEquals("", text(f, R.id.facebook_banner_title));
        // Facebook and Belbelix views stay empty until showAd2 first rotates.
        assertEquals("", text(b, R.id.belbelix_banner_title));
        facebook.showAd2();
        belbelix.showAd2();
        assertEquals("Face one", text(f, R.id.facebook_banner_title));
        assertEquals("4.0", text(f, R.id.facebook_banner_rating));
        assertEquals("Open", text(f, R.id.facebook_banner_install));
        assertTrue(hasIcon(f, R.id.facebook_banner_icon));
        String bel = text(b, R.id.belbelix_banner_title);
        assertEquals("4.1", text(b, R.id.belbelix_banner_rating));
        assertEquals("Go", text(b, R.id.belbelix_banner_install));
        assertTrue(hasIcon(b, R.id.belbelix_banner_icon));
        // Each first ad has been counted once, when it was shown.
        assertEquals(1, start1.impressions);
        assertEquals(1, next1.impressions);
        assertEquals(1, vov1.impressions);
        assertEquals(1, NativeAd.impressions);

        s.findViewById(R.id.startapp_banner_install).performClick();
        a.findViewById(R.id.appnext_banner_click).performClick();
        v.findViewById(R.id.belvovik_banner_install).performClick();
        f.findViewById(R.id.facebook_banner_click).performClick();
        assertEquals(1, start1.clicks);
        assertEquals(1, next1.clicks);
        assertEquals(1, vov1.clicks);
        assertEquals(1, NativeAd.clicks);
        b.findViewById(R.id.belbelix_banner_install).performClick();
        // A Belbelix click opens the ad url as the data of a started activity; the other clicks
        // are counted on the ad objects.
        assertEquals("http://127.0.0.1/bel", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        startapp.showAd2();
        appnext.showAd2();
        belvovik.showAd2();
        facebook.showAd2();
        belbelix.showAd2();
        mine.showAd2();
        assertEquals("Start two", text(s, R.id.startapp_banner_title));
        assertEquals("Next two", text(a, R.id.appnext_banner_title));
        assertEquals("Play", text(a, R.id.appnext_banner_install));
        assertEquals("Vov two", text(v, R.id.belvovik_banner_title));
        assertEquals("Face two", text(f, R.id.facebook_banner_title));
        assertEquals("Shop", text(f, R.id.facebook_banner_install));
        // Which of "Bel 1" and "Bel 2" shows first is not fixed, so both titles are compared as a
        // set.
        assertEquals(new HashSet<>(Arrays.asList("Bel 1", "Bel 2")),
                new HashSet<>(Arrays.asList(bel, text(b, R.id.belbelix_banner_title))));
        assertEquals("Own two", text(m, R.id.sgh_banner_title));
        // With two StartApp ads, the next rotation wraps back to the first, which now counts two
        // impressions.
        startapp.showAd2();
        assertEquals("Start one", text(s, R.id.startapp_banner_title));
        assertEquals(2, start1.impressions);
    }

    @Test
    public void facebookBannersKeepEachLoadedAdAndTheActivityBannerTracksIt() {
        NativeAd.offer("Face one", "Open", 4.0, null);
        NativeAd.offer("Face two", "Shop", null, null);
        NativeAd.offer("Face three", "Buy", 3.0, null);
        NativeAd.offer("Face four", "Get", null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.facebook_banner);
        FacebookBanner banner = new FacebookBanner("p", activity, 2, activity);
        FacebookBanner wall = new FacebookBanner("p", 2, context);
        shadowOf(Looper.getMainLooper()).idle();

        banner.showAd();
        assertEquals("Face one", ((TextView) activity.findViewById(R.id.facebook_banner_title)).getText().toString());
        assertEquals(1, NativeAd.impressions);
        activity.findViewById(R.id.facebook_banner_install).performClick();
        assertEquals(1, NativeAd.clicks);
        banner.showAd();
        assertEquals("Face two", ((TextView) activity.findViewById(R.id.facebook_banner_title)).getText().toString());
        // The wall, built after the activity banner, gets the third and fourth ads, so loaded ads
        // are not shared between banners.
        assertEquals("Face three", wall.arrayList.get(0).getAdBody());
        assertEquals("Face four", wall.arrayList.get(1).getAdBody());
    }

    @Test
    public void withoutAdsBannersStayEmptyAndLoadOnlyBannersStayUnloaded() throws Exception {
        RelativeLayout s = inflate(R.layout.startapp_banner), a = inflate(R.layout.appnext_banner),
                v = inflate(R.layout.belvovik_banner), f = inflate(R.layout.facebook_banner);
        StartappBanner startapp = new StartappBanner("p", s, 5, context);
        AppnextBanner appnext = new AppnextBanner("p", a, 5, context);
        BelvovikBanner belvovik = new BelvovikBanner("z", v, 5, context);
        FacebookBanner facebook = new FacebookBanner("p", f, 5, context);
        // These two have no layout. With nothing offered they must stay unloaded.
        AppnextBanner appnextWall = new AppnextBanner("p", 5, context);
        BelvovikBanner belvovikWall = new BelvovikBanner("z", 1, context);
        shadowOf(Looper.getMainLooper()).idle();
        startapp.showAd2();
        appnext.showAd2();
        belvovik.showAd2();
        facebook.showAd2();

        assertEquals("", text(s, R.id.startapp_banner_title));
        assertEquals("", text(a, R.id.appnext_banner_title));
        assertEquals("", text(v, R.id.belvovik_banner_title));
        assertEquals("", text(f, R.id.facebook_banner_title));
        assertNull(((ImageView) a.findViewById(R.id.appnext_banner_icon)).getDrawable());
        assertFalse(appnextWall.loaded);
        assertFalse(belvovikWall.loaded);
        // Nothing shown means no Facebook impression.
        assertEquals(0, NativeAd.impressions);
    }

    private static void texts(View view, Set<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void appwallStacksTheAdsOfEveryNetworkAndTheOwnList() throws Exception {
        StartAppNativeAd.offer(new NativeAdDetails("Start one", 4.5, icon));
        AppnextAPI.offer(new AppnextAd("Next one", "4.2", "Get", icon));
        BelvovikNativeAd.offer(new BelvovikNativeAd("Vov one", "Try", 4.0, icon));
        NativeAd.offer("Face one", "Open", 4.0, null);
        belbelixFills.set(1);

        MyAppwall wall = Robolectric.buildActivity(MyAppwall.class).setup().get();
        LinearLayout ll = wall.findViewById(R.id.appwall_ll);
        // Seven rows: two own list entries plus one ad from each of the five networks.
        waitFor(14000, () -> ll.getChildCount() >= 7);

        Set<String> shown = new HashSet<>();
        texts(ll, shown);
        for (String title : new String[] {"Own one", "Own two", "Start one", "Next one", "Vov one", "Face one", "Bel 1"}) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        // Exactly seven, so no ad appears twice.
        assertEquals(7, ll.getChildCount());
    }

    @Test
    public void leavingTheAppwallWhileAdsLoadDismissesItsDialogAndStopsItsTasks() throws Exception {
        StartAppNativeAd.offer(new NativeAdDetails("Start one", 4.5, icon));
        ActivityController<MyAppwall> controller = Robolectric.buildActivity(MyAppwall.class).setup();
        LinearLayout ll = controller.get().findViewById(R.id.appwall_ll);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity is left before any ad has had time to load.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        // Gives a load that kept running time to add rows; ending by timeout is the expected path.
        waitFor(4500, () -> ll.getChildCount() > 0);
        assertEquals(0, ll.getChildCount());
    }

    /** Leaves a BarcodeSingle screen; returns how many interstitials it showed. */
    private static int leaveBarcodeSingle() {
        ActivityController<BarcodeSingle> controller = Robolectric.buildActivity(BarcodeSingle.class).setup();
        BarcodeSingle single = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // finish comes before the lifecycle calls so leaving the screen takes the interstitial
        // path.
        single.finish();
        controller.pause().stop().destroy();
        Intent started = shadowOf(single).getNextStartedActivity();
        // The Belvovik interstitial shows as a started BelvovikActivity rather than as a counter.
        boolean belvovik = started != null && BelvovikActivity.class.getName().equals(started.getComponent().getClassName());
        return Interstitial.impressions + StartAppAd.impressions + AdService.impressions + InterstitialAd.impressions
                + (belvovik ? 1 : 0);
    }

    @Test
    public void leavingBarcodeSingleShowsOneReadyInterstitialAndNoneWithoutFill() {
        // No network has an ad, so nothing shows.
        assertEquals(0, leaveBarcodeSingle());

        Interstitial.offer();
        StartAppAd.offer();
        BelvovikInterstitial.offerHtml("YOUR_BELVOVIK_INTERSTITIAL_ZONE_ID", "<html><body>Ad</body></html>");
        AdService.offer();
        InterstitialAd.offer();
        // Every network has an ad ready, yet leaving shows only one.
        assertEquals(1, leaveBarcodeSingle());
    }
}
