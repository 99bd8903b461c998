// Stand-in for the belvovik SDK's rewarded video ad: an interstitial whose show marks the start as rewarded.
package com.belvovik.mobileads.ads;

public class BelvovikRewardedVideo extends BelvovikInterstitial {
    public BelvovikRewardedVideo(String zoneId) {
        super(zoneId);
    }
}
