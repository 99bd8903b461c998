package com.belbelix.sdk.vast.widget;

import android.graphics.Matrix;
import android.support.annotation.NonNull;

/**
 * Computes the transform that fits video content into a {@link android.view.TextureView}.
 */
public final class VideoScaler {

    public enum ScaleType {
        /** Fills the view keeping the aspect ratio, cropping what overflows. */
        CENTER_CROP
    }

    private VideoScaler() {
    }

    /**
     * A TextureView stretches its content to the view; the matrix undoes that stretch.
     */
    @NonNull
    static Matrix getMatrix(@NonNull final ScaleType scaleType, final int viewWidth,
            final int viewHeight, final int videoWidth, final int videoHeight) {
        final Matrix matrix = new Matrix();
        // Any zero or negative size gives the identity matrix, leaving the content stretched to
        // the view.
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return matrix;
        }
        // The larger ratio makes the video cover the view on both axes.
        final float scale = Math.max((float) viewWidth / videoWidth,
                (float) viewHeight / videoHeight);
        // Example: view 1080x1080, video 1920x1080: scale is max(0.5625, 1) = 1, x scales by 1.78
        // and y by 1 about the centre, so the sides are cropped.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }
}
