// Stand-in for the belvovik SDK's interstitial ad.
package com.belvovik.mobileads.ads;

import android.app.Activity;

import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;

public class BelvovikInterstitial {
    final String zoneId;
    BelvovikListener listener;
    OnRewardedListener rewardListener;

    public BelvovikInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setListener(BelvovikListener listener) {
        this.listener = listener;
    }

    public void setOnRewardedListener(OnRewardedListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
        }
    }

    public boolean isAdReady() {
        return false;
    }

    public void show(Activity activity) {
    }
}
