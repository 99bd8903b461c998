package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Picks the MP4 media file whose width is closest to the screen width.
 */
public class MediaPicker {

    private final int screenWidth;

    public MediaPicker(@NonNull final Context context) {
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns null when no media file is MP4.
     */
    @Nullable
    public Vast.MediaFile pick(@NonNull final List<Vast.MediaFile> mediaFiles) {
        Vast.MediaFile picked = null;
        for (final Vast.MediaFile mediaFile : mediaFiles) {
            // The type is compared case-insensitively, and a missing type is skipped.
            if (!"video/mp4".equalsIgnoreCase(mediaFile.type)) {
                continue;
            }
            // Strict comparison keeps the first of equally close files. For example, on a
            // 1080-pixel screen, widths 720 and 1280 differ by 360 and 200, so 1280 wins.
            if (picked == null || Math.abs(mediaFile.width - screenWidth)
                    < Math.abs(picked.width - screenWidth)) {
                picked = mediaFile;
            }
        }
        return picked;
    }
}
