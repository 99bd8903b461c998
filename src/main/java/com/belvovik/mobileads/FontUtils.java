package com.belvovik.mobileads;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

/**
 * The typefaces of the reward messages: the system's sans-serif, bold and regular.
 */
public final class FontUtils {

    private FontUtils() {
    }

    @NonNull
    public static Typeface getBoldTypeface(@NonNull Context context) {
        // The context is not consulted; both typefaces are the system defaults.
        return Typeface.DEFAULT_BOLD;
    }

    @NonNull
    public static Typeface getRegularTypeface(@NonNull Context context) {
        return Typeface.DEFAULT;
    }
}
