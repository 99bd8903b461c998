package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.View;

import java.util.List;

/**
 * A native ad delivered as assets; the app draws them in its own views.
 */
public interface NativeAssetsAd {

    /**
     * A tap on any of the views opens the ad; null entries are skipped.
     */
    @UiThread
    void registerViewsForClick(@NonNull List<View> views);

    /**
     * The impression is reported once the view is seen. A view registered again for another ad
     * reports for that ad only.
     */
    @UiThread
    void registerViewForImpression(@NonNull View view);
}
