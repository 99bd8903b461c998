// Stand-in for the AppBrain SDK's ad service: shows only the interstitials a test offered, and counts them.
package com.appbrain;

import android.content.Context;

public class AdService {
    private static int offered;
    public static int impressions;

    public static void offer() {
        offered++;
    }

    public static void reset() {
        offered = 0;
        impressions = 0;
    }

    public boolean showInterstitial(Context context) {
        if (offered == 0) {
            return false;
        }
        offered--;
        impressions++;
        return true;
    }
}
