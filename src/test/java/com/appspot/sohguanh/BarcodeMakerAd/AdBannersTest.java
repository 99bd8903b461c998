package com.appspot.sohguanh.BarcodeMakerAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.belvovik.mobileads.ads.BelvovikNativeAd;
import com.facebook.ads.NativeAd;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBannersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetStandIns() {
        StartAppNativeAd.reset();
        AppnextAPI.reset();
        BelvovikNativeAd.reset();
        NativeAd.reset();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RelativeLayout inflate(int layout) {
        return (RelativeLayout) LayoutInflater.from(context).inflate(layout, null);
    }

    private static String text(RelativeLayout rl, int id) {
        return ((TextView) rl.findViewById(id)).getText().toString();
    }

    @Test
    public void bannersFillTheirViewsFromDeliveredAdsAndRotate() throws Exception {
        File png = tmp.newFile("icon.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        String icon = png.toURI().toString();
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

        final RelativeLayout s = inflate(R.layout.startapp_banner), a = inflate(R.layout.appnext_banner),
                v = inflate(R.layout.belvovik_banner), f = inflate(R.layout.facebook_banner);
        StartappBanner startapp = new StartappBanner("p", s, 5, context);
        AppnextBanner appnext = new AppnextBanner("p", a, 5, context);
        BelvovikBanner belvovik = new BelvovikBanner("z", v, 5, context);
        FacebookBanner facebook = new FacebookBanner("p", f, 5, context);
        waitFor(() -> ((ImageView) s.findViewById(R.id.startapp_banner_icon)).getDrawable() != null
                && ((ImageView) a.findViewById(R.id.appnext_banner_icon)).getDrawable() != null
                && ((ImageView) v.findViewById(R.id.belvovik_banner_icon)).getDrawable() != null);

        // the first ad shows on arrival
        assertEquals("Start one", text(s, R.id.startapp_banner_title));
        assertEquals("4.5", text(s, R.id.startapp_banner_rating));
        assertEquals("Install", text(s, R.id.startapp_banner_install));
        assertEquals("Next one", text(a, R.id.appnext_banner_title));
        assertEquals("4.2", text(a, R.id.appnext_banner_rating));
        assertEquals("Get", text(a, R.id.appnext_banner_install));
        assertEquals("Vov one", text(v, R.id.belvovik_banner_title));
        assertEquals("4.0", text(v, R.id.belvovik_banner_rating));
        assertEquals("Try", text(v, R.id.belvovik_banner_install));
        // facebook shows on the first rotation
        assertEquals("", text(f, R.id.facebook_banner_title));
        facebook.showAd2();
        assertEquals("Face one", text(f, R.id.facebook_banner_title));
        assertEquals("4.0", text(f, R.id.facebook_banner_rating));
        assertEquals("Open", text(f, R.id.facebook_banner_install));
        assertNotNull(((ImageView) f.findViewById(R.id.facebook_banner_icon)).getDrawable());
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

        startapp.showAd2();
        appnext.showAd2();
        belvovik.showAd2();
        facebook.showAd2();
        assertEquals("Start two", text(s, R.id.startapp_banner_title));
        assertEquals("Next two", text(a, R.id.appnext_banner_title));
        assertEquals("Play", text(a, R.id.appnext_banner_install));
        assertEquals("Vov two", text(v, R.id.belvovik_banner_title));
        assertEquals("Face two", text(f, R.id.facebook_banner_title));
        assertEquals("Shop", text(f, R.id.facebook_banner_install));
        startapp.showAd2();
        assertEquals("Start one", text(s, R.id.startapp_banner_title));
        assertEquals(2, start1.impressions);
    }

    @Test
    public void withoutAdsBannersStayEmptyAndLoadOnlyBannersStayUnloaded() throws Exception {
        RelativeLayout s = inflate(R.layout.startapp_banner), a = inflate(R.layout.appnext_banner),
                v = inflate(R.layout.belvovik_banner), f = inflate(R.layout.facebook_banner);
        StartappBanner startapp = new StartappBanner("p", s, 5, context);
        AppnextBanner appnext = new AppnextBanner("p", a, 5, context);
        BelvovikBanner belvovik = new BelvovikBanner("z", v, 5, context);
        FacebookBanner facebook = new FacebookBanner("p", f, 5, context);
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
        assertEquals(0, NativeAd.impressions);
    }
}
