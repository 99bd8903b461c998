package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Picks the widest companion that fits the screen width.
 */
public class CompanionAdPicker {

    private final int screenWidth;

    public CompanionAdPicker(@NonNull final Context context) {
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns null when the list is empty or every companion is wider than the screen.
     */
    @Nullable
    public Vast.Resource pick(@NonNull final List<Vast.Resource> companions) {
        Vast.Resource picked = null;
        for (final Vast.Resource companion : companions) {
            // Strictly wider wins, so among equal widths the first in document order is kept. A
            // companion without a width counts as 0 and always fits.
            if (companion.width <= screenWidth && (picked == null || companion.width > picked.width)) {
                picked = companion;
            }
        }
        return picked;
    }
}
