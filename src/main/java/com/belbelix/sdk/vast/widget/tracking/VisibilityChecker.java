/*
 * Defines a single predicate deciding whether a possibly null view counts as visible.
 */
package com.belbelix.sdk.vast.widget.tracking;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Checks view's visibility
 */
public interface VisibilityChecker {

    boolean isVisible(@Nullable View view);

}
