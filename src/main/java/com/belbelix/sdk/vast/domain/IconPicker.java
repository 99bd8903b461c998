package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Picks the first icon of the Linear creative.
 */
public class IconPicker {

    @Nullable
    public Vast.Resource pick(@NonNull final List<Vast.Resource> icons) {
        // Null for an empty list. Icons come in document order.
        return icons.isEmpty() ? null : icons.get(0);
    }
}
