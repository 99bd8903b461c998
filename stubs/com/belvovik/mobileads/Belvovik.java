// Stand-in for the belvovik SDK's entry point: nothing to set up here.
package com.belvovik.mobileads;

import android.content.Context;

public final class Belvovik {
    private Belvovik() {
    }

    public static void initialize(Context context) {
    }
}
