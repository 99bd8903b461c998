// Stand-in for the belvovik SDK's reward listener.
package com.belvovik.mobileads.listeners;

public interface OnRewardedListener {
    void onAdReward(int amount);
}
