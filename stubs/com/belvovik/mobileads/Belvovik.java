// Stand-in for the belvovik SDK's entry point: keeps the application context.
package com.belvovik.mobileads;

import android.content.Context;

public final class Belvovik {
    static Context context;

    private Belvovik() {
    }

    public static void initialize(Context context) {
        Belvovik.context = context.getApplicationContext();
    }
}
