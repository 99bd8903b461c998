package com.belbelix.sdk.mediation;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Measures the part of the view inside its window.
 */
public class StandaloneVisibilityChecker implements VisibilityChecker {

    @NonNull
    private final Rect rect = new Rect();

    @Override
    public boolean isVisible(@NonNull View view, int minVisiblePercent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        long viewArea = (long) view.getWidth() * view.getHeight();
        long visibleArea = (long) rect.width() * rect.height();
        // Longs keep area times 100 from overflowing, and a zero-size view is never visible.
        // Example: with 100x100 of a 200x100 view shown, 1,000,000 >= 1,000,000, so it passes at
        // 50 percent.
        return viewArea > 0 && visibleArea * 100 >= viewArea * minVisiblePercent;
    }
}
