package com.belbelix.sdk.mediation;

/**
 * The size of the requested banner.
 */
public enum BannerSize {
    /**
     * The only size. setBannerSize also accepts null for no size.
     */
    BANNER_SIZE_INTERSTITIAL
}
