// Stand-in for the StartApp SDK's interstitial: shows only the ads a test offered, and counts them.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    private static int offered;
    public static int impressions;

    public static void offer() {
        offered++;
    }

    public static void reset() {
        offered = 0;
        impressions = 0;
    }

    public static void disableSplash() {
    }

    public static void showAd(Context context) {
        if (offered > 0) {
            offered--;
            impressions++;
        }
    }
}
