/*
 * Maps the device's location setting to one of three names (high, sensorsOnly, batterySaving) or
 * to null. From API 19 the reader uses the single LOCATION_MODE value; before that it infers the
 * mode from which providers appear in the allowed-providers string. getAccuracy returns whatever
 * the reader chosen in the static initializer reports.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

public final class LocationAccuracyCompat {

  /**
   * Public so tests can compare results against these exact strings.
   */
  @VisibleForTesting public static final String HIGH = "high";
  @VisibleForTesting public static final String SENSORS_ONLY = "sensorsOnly";
  @VisibleForTesting public static final String BATTERY_SAVING = "batterySaving";

  @NonNull
  private static AccuracyReader strategy;

  static {
    if (Build.VERSION.SDK_INT >= 19) {
      strategy = new Api19Reader();
    } else {
      strategy = new LegacyReader();
    }
  }
  private LocationAccuracyCompat() {}

  @Nullable
  public static String getAccuracy(@NonNull Context context) {
    return strategy.getAccuracy(context);
  }

  private interface AccuracyReader {

    @Nullable
    String getAccuracy(Context context);
  }

  @RequiresApi(api = 19)
  private static final class Api19Reader implements AccuracyReader {

    @Override
    @Nullable
    public String getAccuracy(@NonNull Context context) {
      String name = null;

      try {
        // The two-argument getInt throws when the setting is absent; that case and any mode not
        // listed, such as off, leave name null.
        int locationMode = Settings.Secure.getInt(context.getContentResolver(),
            Settings.Secure.LOCATION_MODE);
        if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
          name = HIGH;
        } else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
          name = SENSORS_ONLY;
        } else if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
          name = BATTERY_SAVING;
        }
      } catch (Settings.SettingNotFoundException ignored) {
      }
      return name;
    }
  }

  private static final class LegacyReader implements AccuracyReader {

    @Override
    @Nullable
    @SuppressWarnings("deprecation")
    public String getAccuracy(@NonNull Context context) {
      String name = null;
      String locationProviders = Settings.Secure.getString(
          context.getContentResolver(),
          Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      // A null or empty provider list means no provider is allowed, and null is returned.
      if (!TextUtils.isEmpty(locationProviders)) {
        // Both providers are tested first, because otherwise a list holding both would match the
        // GPS-only branch. Traced: "gps,network" gives high, "gps" gives sensorsOnly and "network"
        // gives batterySaving, each found by substring search.
        if (locationProviders.contains(LocationManager.GPS_PROVIDER) &&
            locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
          name = HIGH;
        } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
          name = SENSORS_ONLY;
        } else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
          name = BATTERY_SAVING;
        }
      }
      return name;
    }
  }
}
