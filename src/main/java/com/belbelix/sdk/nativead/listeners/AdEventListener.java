package com.belbelix.sdk.nativead.listeners;

import android.support.annotation.NonNull;

import com.belbelix.sdk.nativeassets.model.AdData;

/**
 * Listener that observes generic native ad events
 */
public interface AdEventListener {

  /**
   * Invoked when a Native Ad is loaded.
   *
   * @param ad AdData Model for the native ad.
   */
  void onAdLoaded(@NonNull final AdData ad);

  /**
   * Invoked when the native ad is closed.
   *
   * @param ad AdData Model for the native ad.
   */
  void onAdClosed(@NonNull AdData ad);
}
