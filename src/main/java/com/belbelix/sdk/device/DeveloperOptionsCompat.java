/*
 * Reports whether developer options are switched on, picking a checker once by API level. From 17
 * it reads Settings.Global, on 16 it reads Settings.Secure, and below that it answers false.
 * isDeveloperOptionsEnabled only delegates to the chosen checker.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

public final class DeveloperOptionsCompat {

  @NonNull private static DeveloperOptionsChecker impl;

  static {
    // The branches are exclusive, so exactly one checker is set before any call.
    if (Build.VERSION.SDK_INT >= 17) {
      impl = new Api17Checker();
    } else if (Build.VERSION.SDK_INT == 16) {
      impl = new Api16Checker();
    } else {
      impl = new FallbackChecker();
    }
  }

  private DeveloperOptionsCompat() {}

  public static boolean isDeveloperOptionsEnabled(@NonNull Context context) {
    return impl.isEnabled(context);
  }

  private interface DeveloperOptionsChecker {

    boolean isEnabled(@NonNull Context context);
  }

  @RequiresApi(api = 17)
  private static final class Api17Checker implements DeveloperOptionsChecker {

    @Override
    public boolean isEnabled(@NonNull Context context) {
      // A missing setting defaults to 0, giving false rather than an exception.
      return Settings.Global.getInt(
          context.getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
  }

  @RequiresApi(api = 16)
  private static final class Api16Checker implements DeveloperOptionsChecker {

    @Override
    public boolean isEnabled(@NonNull Context context) {
      return Settings.Secure.getInt(
          context.getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
  }

  private static final class FallbackChecker implements DeveloperOptionsChecker {

    @Override
    public boolean isEnabled(@NonNull Context context) {
      // Releases below 16 are always reported as disabled, whatever the device state.
      return false;
    }
  }
}
