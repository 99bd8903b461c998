/*
 * Hands out view ids for inflated template views. The static initializer picks one generator once:
 * the framework's View.generateViewId on API 17 and above, otherwise a local atomic counter.
 * nextId simply delegates to that choice.
 */
package com.belbelix.sdk.nativead.json2view;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generate View IDs
 */
final class ViewIdGenerator {

  private interface IdGenerator {
    int nextId();
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static final class FrameworkIdGenerator implements IdGenerator {
    @Override
    public int nextId() {
      return View.generateViewId();
    }
  }

  private static final class CounterIdGenerator implements IdGenerator {
    @NonNull
    private final static AtomicInteger counter = new AtomicInteger(1);

    @Override
    public int nextId() {
      // Retries whenever another thread changed the counter between get and compareAndSet, so no
      // id is handed out twice concurrently.
      for (; ; ) {
        final int result = counter.get();
        int newValue = result + 1;
        // For example, when result is 0x00FFFFFF the counter wraps to 1, so 0 is never returned
        // and ids restart at 1.
        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
        if (counter.compareAndSet(result, newValue)) {
          return result;
        }
      }
    }
  }

  @NonNull
  private static IdGenerator generator;

  static {
    // The choice is fixed for the life of the process, since it runs only once when the class is
    // loaded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      generator = new FrameworkIdGenerator();
    } else {
      generator = new CounterIdGenerator();
    }
  }

  /**
   * @return new View ID
   */
  static int nextId() {
    return generator.nextId();
  }

}
