package com.belbelix.sdk.base;

/**
 * Told when the activity holding the ad resumes.
 */
public interface ActivityResumedCallback {

    /**
     * BaseAd passes this on to its loaded adapter when one exists.
     */
    void onActivityResumed();
}
