package com.belvovik.mobileads;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

/**
 * The typefaces of the reward messages, loaded once from the assets.
 */
public final class FontUtils {

    static final String BOLD_FONT = "fonts/belvovik_bold.ttf";
    static final String REGULAR_FONT = "fonts/belvovik_regular.ttf";

    private static Typeface bold;
    private static Typeface regular;

    private FontUtils() {
    }

    @NonNull
    public static synchronized Typeface getBoldTypeface(@NonNull Context context) {
        if (bold == null) {
            bold = Typeface.createFromAsset(context.getAssets(), BOLD_FONT);
        }
        return bold;
    }

    @NonNull
    public static synchronized Typeface getRegularTypeface(@NonNull Context context) {
        if (regular == null) {
            regular = Typeface.createFromAsset(context.getAssets(), REGULAR_FONT);
        }
        return regular;
    }
}
