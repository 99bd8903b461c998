// Stand-in for the belvovik SDK's native ad: loads only the ads a test offered, on the main thread; counts impressions and clicks.
package com.belvovik.mobileads.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvovik.mobileads.models.BelvovikError;

import java.util.ArrayDeque;

public class BelvovikNativeAd {
    private static final ArrayDeque<BelvovikNativeAd> OFFERED = new ArrayDeque<>();
    private final String title;
    private final String callToAction;
    private final double rating;
    private final String iconUrl;
    public int impressions;
    public int clicks;

    public static synchronized void offer(BelvovikNativeAd ad) {
        OFFERED.add(ad);
    }

    public static synchronized void reset() {
        OFFERED.clear();
    }

    public BelvovikNativeAd(String title, String callToAction, double rating, String iconUrl) {
        this.title = title;
        this.callToAction = callToAction;
        this.rating = rating;
        this.iconUrl = iconUrl;
    }

    public static void load(Context context, String zoneId, final Listener listener) {
        final BelvovikNativeAd ad;
        synchronized (BelvovikNativeAd.class) {
            ad = OFFERED.poll();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    listener.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
                } else {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public double getRating() {
        return rating;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void trackImpression() {
        impressions++;
    }

    public void trackClick() {
        clicks++;
    }

    public interface Listener {
        void onAdLoaded(BelvovikNativeAd ad);

        void onAdFailedToLoad(BelvovikError error);
    }
}
