/*
 * Reports a view visible when it is VISIBLE, has a parent, and at least minPercent of its laid-out
 * area falls inside its global visible rectangle.
 */
package com.belbelix.sdk.vast.widget.tracking;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Checks that minimum a given percent of a view is visible currently on the screen
 */
public class ViewAreaChecker implements VisibilityChecker {

    /**
     * One Rect shared by every instance and call, filled in place by getGlobalVisibleRect.
     */
    private static final Rect visibleRect = new Rect();

    private final int minPercent;

    ViewAreaChecker(int minPercent) {
        this.minPercent = minPercent;
    }

    @Override
    public boolean isVisible(@Nullable View view) {
        if (view != null
                && view.getVisibility() == View.VISIBLE
                && view.getParent() != null) {

            final long measuredArea = (long) view.getHeight() * (long) view.getWidth();
            // A zero-sized view, such as one not yet laid out, is never visible.
            if (measuredArea > 0) {
                if (view.getGlobalVisibleRect(visibleRect)) {
                    final long visibleArea = (long) visibleRect.height() * (long) visibleRect.width();
                    // Cross-multiplying in longs avoids division: a 100x200 view showing 100x100
                    // gives 10,000 × 100 = 1,000,000 >= 20,000 × 50, so it passes at 50%.
                    return visibleArea * 100 >= measuredArea * minPercent;
                }
            }
        }

        return false;
    }
}
