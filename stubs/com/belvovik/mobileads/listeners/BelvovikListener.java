// Stand-in for the belvovik SDK's ad listener.
package com.belvovik.mobileads.listeners;

import com.belvovik.mobileads.models.BelvovikError;

public interface BelvovikListener {
    void onAdFailedToLoad(BelvovikError error);

    void onAdLeftApplication();

    void onAdOpened();

    void onAdClosed();
}
