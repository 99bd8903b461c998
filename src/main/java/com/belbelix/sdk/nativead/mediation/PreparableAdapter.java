package com.belbelix.sdk.nativead.mediation;

/**
 * Implemented by adapters whose ad resources, and optionally video, have to be loaded before the
 * ad is ready.
 */
public interface PreparableAdapter {

    /**
     * The video flag controls whether prepare also handles video, and it should be set before
     * calling prepare.
     */
    void setVideoAllowed(boolean videoAllowed);
    boolean isVideoAllowed();

    /**
     * Starts preparing the ad resources.
     */
    void prepare();

    /**
     * Same as prepare(), but it also reports progress to the listener.
     */
    void prepare(ResourceListener listener);

    /**
     * @return a boolean indicating the loading state
     */
    boolean isReady();

    /**
     * Notified about the loading of the resources of a {@link PreparableAdapter}.
     */
    interface ResourceListener {

        /**
         * Called when ad resources has been loaded.
         *
         * @param adapter the adapter that loaded the resources
         */
        void onResourcesLoaded(PreparableAdapter adapter);

        /**
         * Called when video availability has been checked.
         *
         * @param videoCached flag denoting whether the video has been cached
         * @param adapter adapter that loaded the resources
         */
        void onVideoChecked(boolean videoCached, PreparableAdapter adapter);
    }
}
