// Stand-in for the Appnext SDK's native ad API: delivers only the ads a test offered, on the main thread.
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class AppnextAPI {
    private static final ArrayDeque<AppnextAd> OFFERED = new ArrayDeque<>();
    private AppnextAdListener listener;

    public static synchronized void offer(AppnextAd ad) {
        OFFERED.add(ad);
    }

    public static synchronized void reset() {
        OFFERED.clear();
    }

    public AppnextAPI(Context context, String placementId) {
    }

    public void setAdListener(AppnextAdListener listener) {
        this.listener = listener;
    }

    public void loadAds(int count) {
        final ArrayList<AppnextAd> ads = new ArrayList<>();
        synchronized (AppnextAPI.class) {
            while (ads.size() < count && !OFFERED.isEmpty()) {
                ads.add(OFFERED.poll());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ads.isEmpty()) {
                    listener.onError("NO_ADS");
                } else {
                    listener.onAdsLoaded(ads);
                }
            }
        });
    }

    public void adImpression(AppnextAd ad) {
        ad.impressions++;
    }

    public void adClicked(AppnextAd ad) {
        ad.clicks++;
    }

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }
}
