// Stand-in for the belvovik SDK's interstitial ad: it fills only from an ad handed to it with offerHtml/offerVideo (no fill otherwise) and shows it in the project's BelvovikActivity.
package com.belvovik.mobileads.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belvovik.mobileads.AdData;
import com.belvovik.mobileads.BelvovikActivity;
import com.belvovik.mobileads.FileUtils;
import com.belvovik.mobileads.HtmlAdData;
import com.belvovik.mobileads.VideoAdData;
import com.belvovik.mobileads.VideoAdView;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class BelvovikInterstitial {
    private static final Map<String, Offer> offers = new HashMap<>();

    private static final class Offer {
        final String html;
        final Context context;
        final String vastXml;
        final File video;

        Offer(String html, Context context, String vastXml, File video) {
            this.html = html;
            this.context = context;
            this.vastXml = vastXml;
            this.video = video;
        }
    }

    /** Hands the next loadAd of the zone an HTML ad. */
    public static void offerHtml(String zoneId, String html) {
        synchronized (offers) {
            offers.put(zoneId, new Offer(html, null, null, null));
        }
    }

    /** Hands the next loadAd of the zone a video ad, which it caches as BelvovikActivity reads it. */
    public static void offerVideo(Context context, String zoneId, String vastXml, File video) {
        synchronized (offers) {
            offers.put(zoneId, new Offer(null, context.getApplicationContext(), vastXml, video));
        }
    }

    final String zoneId;
    BelvovikListener listener;
    OnRewardedListener rewardListener;
    private AdData adData;
    public int impressions;
    public int clicks;

    public BelvovikInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setListener(BelvovikListener listener) {
        this.listener = listener;
    }

    public void setOnRewardedListener(OnRewardedListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public void loadAd() {
        final Offer offer;
        synchronized (offers) {
            offer = offers.remove(zoneId);
        }
        try {
            adData = offer == null ? null : offer.html != null ? new HtmlAdData(offer.html) : cacheVideo(offer);
        } catch (IOException | XmlPullParserException e) {
            adData = null;
        }
        if (adData == null && listener != null) {
            listener.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
        }
    }

    private AdData cacheVideo(Offer offer) throws IOException, XmlPullParserException {
        final VideoAdData data = VideoAdData.parse(offer.vastXml);
        final File directory = FileUtils.getCacheDirectory(offer.context);
        directory.mkdirs();
        Files.write(new File(directory, zoneId + "vst").toPath(), offer.vastXml.getBytes(StandardCharsets.UTF_8));
        Files.copy(offer.video.toPath(), new File(directory, zoneId + "vd").toPath(), StandardCopyOption.REPLACE_EXISTING);
        offer.context.getSharedPreferences(VideoAdView.CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(zoneId + "vd", Uri.fromFile(offer.video).toString())
                .putLong(zoneId + "tm", System.currentTimeMillis())
                .commit();
        return data;
    }

    public boolean isAdReady() {
        return adData != null;
    }

    public void show(Activity activity) {
        if (adData == null) {
            return;
        }
        final BelvovikListener appListener = listener;
        BelvovikActivity.registerListeners(new BelvovikListener() {
            @Override
            public void onAdFailedToLoad(BelvovikError error) {
                if (appListener != null) {
                    appListener.onAdFailedToLoad(error);
                }
            }

            @Override
            public void onAdLeftApplication() {
                clicks++;
                if (appListener != null) {
                    appListener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdOpened() {
                if (appListener != null) {
                    appListener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (appListener != null) {
                    appListener.onAdClosed();
                }
            }
        }, rewardListener, hashCode());
        final Intent intent = new Intent(activity, BelvovikActivity.class);
        intent.putExtra(AdData.class.getSimpleName(), adData);
        intent.putExtra("com.belvovik.mobileads.AbstractAd.AD_ZONE_TAG", zoneId);
        addExtras(intent);
        activity.startActivity(intent);
        impressions++;
        adData = null;
    }

    void addExtras(Intent intent) {
    }
}
