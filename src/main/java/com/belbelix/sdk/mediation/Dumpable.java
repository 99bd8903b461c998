package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.util.Printer;

/**
 * Prints its state for debugging.
 */
public interface Dumpable {

    /**
     * Output goes to the given Printer, and the prefix lets a caller indent nested output.
     */
    void dump(@NonNull Printer pw, @NonNull String prefix);
}
