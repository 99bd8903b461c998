// Stand-in for the StartApp SDK's banner view: it is never filled (no fill).
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.View;

public class Banner extends View {
    public Banner(Context context) {
        super(context);
    }
}
