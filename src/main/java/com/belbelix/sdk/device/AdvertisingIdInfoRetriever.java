package com.belbelix.sdk.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

/**
 * Reads the advertising id through Google Play services when the app carries its
 * advertising-id client, and gives null otherwise or when the user limits ad tracking.
 */
public final class AdvertisingIdInfoRetriever {

  /**
   * Looked up by name through reflection, so the app builds and runs without Google Play services.
   */
  private static final String CLIENT_CLASS =
      "com.google.android.gms.ads.identifier.AdvertisingIdClient";

  @NonNull private final Context context;

  public AdvertisingIdInfoRetriever(@NonNull Context context) {
    this.context = context;
  }

  /**
   * Asks Google Play services, which blocks, so never call it on the main thread.
   */
  @Nullable
  @WorkerThread
  public String getAdvertisingId() {
    try {
      final Object info = Class.forName(CLIENT_CLASS)
          .getMethod("getAdvertisingIdInfo", Context.class)
          .invoke(null, context);
      // A null flag fails the unboxing cast. The catch below then returns null too.
      if (info == null
          || (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info)) {
        return null;
      }
      return (String) info.getClass().getMethod("getId").invoke(info);
    } catch (Exception e) {
      // no Google Play services client in this app, or it failed to answer
      return null;
    }
  }
}
