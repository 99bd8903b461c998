/*
 * Returns the bytes free to the app on the filesystem holding a path, choosing how to ask StatFs
 * once by API level in the static initializer. getBytes passes both arguments straight through to
 * the chosen reader.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

public final class AvailableSpaceCompat {

  @NonNull private static SpaceReader impl;

  static {
    // getAvailableBytes exists from API 18; earlier releases multiply the block count by the block
    // size instead.
    if (Build.VERSION.SDK_INT >= 18) {
      impl = new Api18Reader();
    } else {
      impl = new LegacyReader();
    }
  }

  private AvailableSpaceCompat() {}

  public static long getBytes(@NonNull Context context, @NonNull String path) {
    return impl.getAvailableBytes(context, path);
  }

  private interface SpaceReader {

    long getAvailableBytes(@NonNull Context context, @NonNull String path);
  }

  @RequiresApi(api = 18)
  private static final class Api18Reader implements SpaceReader {

    @Override
    public long getAvailableBytes(@NonNull Context context, @NonNull String path) {
      final StatFs stat = new StatFs(path);
      return stat.getAvailableBytes();
    }
  }

  private static final class LegacyReader implements SpaceReader {

    @Override
    @SuppressWarnings("deprecation")
    public long getAvailableBytes(@NonNull Context context, @NonNull String path) {
      final StatFs stat = new StatFs(path);
      final int availableBlocks = stat.getAvailableBlocks();
      // Casting to long before the multiply keeps the product from overflowing int: 4096-byte
      // blocks times 1,000,000 blocks is 4,096,000,000, above int's maximum of 2,147,483,647.
      return (long) stat.getBlockSize() * availableBlocks;
    }
  }
}
