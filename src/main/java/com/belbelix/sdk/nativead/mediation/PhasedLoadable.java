package com.belbelix.sdk.nativead.mediation;

import android.support.annotation.NonNull;

/**
 * An adapter that loads in phases: resources, then optionally a video check, then loaded. A
 * {@link ResourceListener} decides between the phases.
 */
public interface PhasedLoadable {

    void checkVideo(@NonNull ResourceListener phasedListener);

    boolean isVideoAllowed();

    /**
     * Ends the load: the adapter reports itself loaded.
     */
    void notifyLoaded();

    boolean isVideoAvailable();

    void setVideoAvailable(boolean videoAvailable);

    /**
     * Told when a phase of a {@link PhasedLoadable} ends.
     */
    interface ResourceListener {

        /**
         * The listener then either calls checkVideo or ends the load with notifyLoaded.
         */
        void onResourcesLoaded(@NonNull PhasedLoadable loadable);

        /**
         * videoAvailable is the result of the check.
         */
        void onVideoChecked(boolean videoAvailable, @NonNull PhasedLoadable loadable);
    }
}
