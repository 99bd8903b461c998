/*
 * Exposes a view's alpha through a static helper used by the visibility checks.
 */
package com.belbelix.sdk.vast.widget;

import android.support.annotation.NonNull;
import android.view.View;

public final class ViewUtils {
    public static float getAlpha(@NonNull final View view) {
        return view.getAlpha();
    }
}
