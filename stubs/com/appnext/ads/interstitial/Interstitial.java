// Stand-in for the Appnext SDK's interstitial: loads only the ads a test offered, and counts those shown.
package com.appnext.ads.interstitial;

import android.content.Context;

public class Interstitial {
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

    public Interstitial(Context context, String placementId) {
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

    public void showAd() {
        if (loaded) {
            loaded = false;
            impressions++;
        }
    }
}
