package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Tells whether enough of a view is on screen.
 */
public interface VisibilityChecker {

    /**
     * True when at least minVisiblePercent percent of the view is on screen.
     */
    boolean isVisible(@NonNull View view, int minVisiblePercent);
}
