// Stand-in for the belvovik SDK's banner view: it is never filled (no fill).
package com.belvovik.mobileads.ads;

import android.content.Context;
import android.view.View;

public class BelvovikBannerView extends View {
    private String zoneId;
    public int requests;

    public BelvovikBannerView(Context context) {
        super(context);
    }

    public void setAdZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void loadAd() {
        requests++;
    }
}
