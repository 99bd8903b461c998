/*
 * Wraps a TelephonyManager taken from a Context and turns its current network-type code into a
 * readable name. from returns null when the service is unavailable, so callers must check before
 * calling getNetworkTypeName. That method always returns a non-null name, falling back to a
 * numbered label for unlisted codes.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

public final class TelephonyManagerCompat {

  @NonNull private final TelephonyManager telephonyManager;

  /**
   * Private so construction goes only through from, which passes only a non-null manager.
   */
  private TelephonyManagerCompat(@NonNull TelephonyManager telephonyManager) {
    this.telephonyManager = telephonyManager;
  }

  @Nullable
  public static TelephonyManagerCompat from(@NonNull Context context) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // getSystemService can return null; in that case no wrapper is made, rather than one holding
    // null.
    return telephonyManager != null ? new TelephonyManagerCompat(telephonyManager) : null;
  }

  @NonNull
  public String getNetworkTypeName() {
    String networkName;
    // Read at each call, so repeated calls can differ as the connection changes.
    int networkType = telephonyManager.getNetworkType();

    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
        networkName = "GPRS";
        break;

      case TelephonyManager.NETWORK_TYPE_EDGE:
        networkName = "EDGE";
        break;

      case TelephonyManager.NETWORK_TYPE_UMTS:
        networkName = "UMTS";
        break;

      case TelephonyManager.NETWORK_TYPE_CDMA:
        networkName = "CDMA";
        break;

      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        networkName = "CDMA - EvDo rev. 0";
        break;

      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        networkName = "CDMA - EvDo rev. A";
        break;

      case TelephonyManager.NETWORK_TYPE_EVDO_B:
        networkName = "CDMA - EvDo rev. B";
        break;

      case TelephonyManager.NETWORK_TYPE_1xRTT:
        networkName = "CDMA - 1xRTT";
        break;

      case TelephonyManager.NETWORK_TYPE_HSDPA:
        networkName = "HSDPA";
        break;

      case TelephonyManager.NETWORK_TYPE_HSUPA:
        networkName = "HSUPA";
        break;

      case TelephonyManager.NETWORK_TYPE_HSPA:
        networkName = "HSPA";
        break;

      case TelephonyManager.NETWORK_TYPE_IDEN:
        networkName = "iDEN";
        break;

      case TelephonyManager.NETWORK_TYPE_EHRPD:
        networkName = "CDMA - eHRPD";
        break;

      case TelephonyManager.NETWORK_TYPE_HSPAP:
        networkName = "HSPA+";
        break;

      case TelephonyManager.NETWORK_TYPE_GSM:
        networkName = "GSM";
        break;

      case TelephonyManager.NETWORK_TYPE_LTE:
        networkName = "LTE";
        break;

      case 19:
        // LTE_CA
        networkName = "LTE_CA";
        break;

      case TelephonyManager.NETWORK_TYPE_IWLAN:
        networkName = "IWLAN";
        break;

      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        networkName = "TD_SCDMA";
        break;

      // Listed separately so an undetermined type reads "UNKNOWN" instead of a numbered fallback.
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        networkName = "UNKNOWN";
        break;

      default:
        // Unlisted codes keep their number, e.g. a code of 99 gives "AND_NT_99", so different
        // unknown types stay distinguishable.
        networkName = "AND_NT_" + networkType;
        break;
    }

    return networkName;
  }
}
