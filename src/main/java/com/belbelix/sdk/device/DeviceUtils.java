package com.belbelix.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Device facts for ad requests.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The last known location, or null without a location permission.
     */
    @Nullable
    @SuppressWarnings("MissingPermission")
    public static Location getLocation(@NonNull Context context) {
        // Either location permission is enough. Without one, reading a last known location throws
        // a SecurityException.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Only enabled providers are asked. The newest fix by time wins, whatever its accuracy.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // Null when no enabled provider has a last known fix.
        return best;
    }
}
