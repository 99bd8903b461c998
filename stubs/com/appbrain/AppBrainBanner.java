// Stand-in for the AppBrain SDK's banner view: it is never filled (no fill).
package com.appbrain;

import android.content.Context;
import android.view.View;

public class AppBrainBanner extends View {
    public AppBrainBanner(Context context) {
        super(context);
    }
}
