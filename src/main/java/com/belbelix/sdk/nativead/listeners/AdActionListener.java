package com.belbelix.sdk.nativead.listeners;

/**
 * Listener that observes user triggered native ad events
 */
public interface AdActionListener {

  /**
   * Invoked after the user has clicked the native ad.
   */
  void onAdClicked();

  /**
   * Invoked when the native ad registers an impression.
   */
  void onAdImpression();
}
