// Stand-in for the MobFox SDK's interstitial: loads only the ads a test offered, and counts those shown.
package com.mobfox.sdk.interstitialads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static int offered;
    public static int impressions;
    private InterstitialAdListener listener;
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

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setInventoryHash(String inventoryHash) {
    }

    public void load() {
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
                    listener.onInterstitialLoaded(InterstitialAd.this);
                } else {
                    listener.onInterstitialFailed(InterstitialAd.this, new Exception("no fill"));
                }
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            impressions++;
            if (listener != null) {
                listener.onInterstitialShown(this);
            }
        }
    }
}
