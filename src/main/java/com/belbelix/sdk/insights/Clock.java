/*
 * Returns the current wall-clock time, in epoch milliseconds, for insights code.
 */
package com.belbelix.sdk.insights;

class Clock {

    static long now() {
        return System.currentTimeMillis();
    }
}
