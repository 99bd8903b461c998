/*
 * Reports whether airplane mode is on, picking a settings reader once in the static initializer
 * from the running API level. isEnabled delegates to that reader, and either reader treats a
 * missing setting as 0, meaning off.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

public final class AirplaneStateCompat {

  @NonNull private static AirplaneModeReader impl;

  static {
    // API 17 and later read from the Settings.Global table; older releases read from
    // Settings.System.
    if (Build.VERSION.SDK_INT >= 17) {
      impl = new Api17Reader();
    } else {
      impl = new LegacyReader();
    }
  }

  private AirplaneStateCompat() {}

  public static boolean isEnabled(@NonNull Context context) {
    return impl.isAirplaneModeOn(context);
  }

  private interface AirplaneModeReader {

    boolean isAirplaneModeOn(@NonNull Context context);
  }

  @RequiresApi(api = 17)
  private static final class Api17Reader implements AirplaneModeReader {

    @Override
    public boolean isAirplaneModeOn(@NonNull Context context) {
      // Any nonzero value counts as on.
      return Settings.Global.getInt(
              context.getContentResolver(),
              Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
  }

  private static final class LegacyReader implements AirplaneModeReader {

    @Override
    public boolean isAirplaneModeOn(@NonNull Context context) {
      return Settings.System.getInt(
              context.getContentResolver(),
              Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
  }
}
