// Stand-in for the Google Mobile Ads SDK's interstitial: loads only the ads a test offered, and counts those shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static int offered;
    public static int impressions;
    private AdListener listener;
    private boolean loaded;

    public static void offer() {
        offered++;
    }

    public static void reset() {
        offered = 0;
        impressions = 0;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean fill = offered > 0;
        if (fill) {
            offered--;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (listener == null) {
                    return;
                }
                if (fill) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(3);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            impressions++;
            if (listener != null) {
                listener.onAdOpened();
            }
        }
    }
}
