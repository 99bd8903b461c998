package com.belbelix.sdk.nativeassets.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * An image asset; the drawable is null when it was not prefetched.
 */
public final class Image {

    private final int width;
    private final int height;
    @Nullable
    private final Drawable drawable;

    /**
     * Values are stored as given; nothing checks that the size matches the drawable.
     */
    public Image(int width, int height, @Nullable Drawable drawable) {
        this.width = width;
        this.height = height;
        this.drawable = drawable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Nullable
    public Drawable getDrawable() {
        return drawable;
    }
}
