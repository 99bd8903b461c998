/*
 * Tells whether the device has a secured lock screen, returning a Boolean that is null when the
 * state cannot be read. The checker is chosen once by API level. From 23 it asks
 * KeyguardManager.isDeviceSecure; before that it reads the lock-pattern setting.
 */
package com.belbelix.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

public final class LockScreenStateCompat {

  @NonNull private static LockScreenChecker impl;

  static {
    if (Build.VERSION.SDK_INT >= 23) {
      impl = new Api23Checker();
    } else {
      impl = new LegacyChecker();
    }
  }

  private LockScreenStateCompat() {}

  @Nullable
  public static Boolean isEnabled(@NonNull Context context) {
    return impl.isEnabled(context);
  }

  private interface LockScreenChecker {

    @Nullable
    Boolean isEnabled(@NonNull Context context);
  }

  @RequiresApi(api = 23)
  private static final class Api23Checker implements LockScreenChecker {

    @Nullable
    @Override
    public Boolean isEnabled(@NonNull Context context) {
      final KeyguardManager keyguardManager =
          (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      // isDeviceSecure counts a PIN, pattern or password; the boolean is boxed into Boolean.
      return keyguardManager.isDeviceSecure();
    }
  }

  private static final class LegacyChecker implements LockScreenChecker {

    @Nullable
    @Override
    public Boolean isEnabled(@NonNull Context context) {
      // Stays null when the setting is missing, so callers can tell unknown from false. Only a
      // value of exactly 1 counts as enabled, and only the pattern setting is consulted.
      Boolean enabled = null;
      try {
        enabled = Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.LOCK_PATTERN_ENABLED) == 1;
      } catch (Settings.SettingNotFoundException ignored) {
      }
      return enabled;
    }
  }
}
