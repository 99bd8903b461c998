/*
 * Tightens the area check so a view counts as visible only when its window is shown, it and every
 * View ancestor have alpha above zero and VISIBLE state, and both it and its direct parent pass
 * the minimum-percent area test.
 */
package com.belbelix.sdk.vast.widget.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.belbelix.sdk.vast.widget.ViewUtils;

/**
 * Checks view's alpha, visibility of visual component and it's parent
 */
public class ParentVisibilityChecker extends ViewAreaChecker {

    public ParentVisibilityChecker(int minPercent) {
        super(minPercent);
    }

    @VisibleForTesting
    static boolean isViewChainVisible(@NonNull View initialView) {
        Object view = initialView;
        // The walk ends at the first parent that is not a View, including null, and the chain is
        // then reported visible.
        while (view instanceof View) {
            final View curr = (View) view;
            if (ViewUtils.getAlpha(curr) <= 0f
                    || curr.getVisibility() != View.VISIBLE) {
                return false;
            }
            view = curr.getParent();
        }

        return true;
    }

    @Override
    public boolean isVisible(@Nullable View view) {
        // The parent must itself be a View so its own area can be tested; a view whose direct
        // parent is not a View is reported invisible.
        return view != null
                && view.getWindowVisibility() == View.VISIBLE
                && super.isVisible(view)
                && isViewChainVisible(view)
                && view.getParent() instanceof View
                && super.isVisible((View) view.getParent());
    }
}
