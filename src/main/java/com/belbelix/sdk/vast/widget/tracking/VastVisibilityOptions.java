package com.belbelix.sdk.vast.widget.tracking;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

/** Class is used to set the view visibility options.
 *
 * In this example, a minimum of 15 percent of the surface is required to define a view as visible.
 *
 * <p><pre>{@code
 * VastVisibilityOptions.set(new VastVisibilityOptions(15));
 * }</pre></p>
 */
@Keep
public class VastVisibilityOptions {

    /**
     * The bounds are inclusive: a requested value of 120 becomes 100 and -5 becomes 0.
     */
    private static final int MAX_PERCENTAGE_VIEWED = 100;

    private static final int MIN_PERCENTAGE_VIEWED = 0;

    /**
     * Default Percentage viewed to consider that an ad was seen.
     */
    private static final int DEFAULT_PERCENTAGE_VIEWED = 50;

    /**
     * Replaces the process-wide options through reflection on the private static field, and the
     * new value is used by later calls to getVastVisibilityOptions.
     */
    public static void set(@NonNull VastVisibilityOptions vastVisibilityOptions)
            throws IllegalAccessException, NoSuchFieldException {
        final Field declaredField = VastVisibilityOptions.class
                .getDeclaredField("vastVisibilityOptions");

        declaredField.setAccessible(true);
        declaredField.set(null, vastVisibilityOptions);
    }

    /**
     * Minimum percent an ad should be shown for VAST to consider it as a successful impression.
     * By default it's set to 50% of the ad (surface)
     */
    public final int minVisiblePercent;

    /**
     * Sets the percentage of the video ad that should be visible for it to be considered viewed
     * <p>
     * It can be any {@code int} value from 0 to 100. Values smaller than 0 are set to 0, while
     * values greater than 100 are set to 100
     *
     * @param percent the percentage of the video that will be considered as viewed
     */
    public VastVisibilityOptions(int percent) {
        // A value of exactly 100 also takes this branch and is stored as 100.
        if (percent < MAX_PERCENTAGE_VIEWED) {
            if (percent <= MIN_PERCENTAGE_VIEWED) {
                // set it to the min value
                this.minVisiblePercent = MIN_PERCENTAGE_VIEWED;
            } else {
                // keep value
                this.minVisiblePercent = percent;
            }
        } else {
            // set it to the max value
            this.minVisiblePercent = MAX_PERCENTAGE_VIEWED;
        }
    }

    @NonNull
    public static VastVisibilityOptions getVastVisibilityOptions() {
        return vastVisibilityOptions;
    }

    /**
     * The currently applied visibility options
     */
    @NonNull
    private static VastVisibilityOptions vastVisibilityOptions =
            new VastVisibilityOptions(DEFAULT_PERCENTAGE_VIEWED);
}
