// Stand-in for the belvovik SDK's rewarded video ad: an interstitial whose show marks the start as rewarded.
package com.belvovik.mobileads.ads;

import android.content.Intent;

public class BelvovikRewardedVideo extends BelvovikInterstitial {
    public BelvovikRewardedVideo(String zoneId) {
        super(zoneId);
    }

    @Override
    void addExtras(Intent intent) {
        intent.putExtra(BelvovikRewardedVideo.class.getSimpleName(), true);
    }
}
