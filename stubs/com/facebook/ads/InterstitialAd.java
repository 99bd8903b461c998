// Stand-in for the Facebook Audience Network SDK's interstitial: loads only the ads a test offered, and counts those shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private static int offered;
    public static int impressions;
    private boolean loaded;

    public static void offer() {
        offered++;
    }

    public static void reset() {
        offered = 0;
        impressions = 0;
    }

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        if (offered > 0) {
            offered--;
            loaded = true;
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            impressions++;
        }
    }
}
