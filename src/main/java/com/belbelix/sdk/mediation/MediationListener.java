package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Receives the load and tracking events of a {@link MediationAdapter}.
 */
public interface MediationListener {

    void onStartLoad();

    void onBannerLoaded();

    void onFailedToLoad(@NonNull AdapterStatus status);

    void onBannerShow(@NonNull List<String> impressionUrls);

    /**
     * A click also carries the impression URLs, so it can report the impression when no show came
     * first.
     */
    void onBannerClicked(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls);

    void onBannerClose();
}
