// Stand-in for the belvovik SDK's banner view: nothing hands it ads, so it stays empty (no fill).
package com.belvovik.mobileads.ads;

import android.content.Context;
import android.view.View;

public class BelvovikBannerView extends View {
    public BelvovikBannerView(Context context) {
        super(context);
    }

    public void setAdZoneId(String zoneId) {
    }

    public void loadAd() {
    }
}
