/*
 * Gives the insights package a single private SharedPreferences file under one fixed name, so
 * every caller reads and writes the same store.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

abstract class InsightsPreferences {

    @NonNull
    /* package */ static SharedPreferences getPreferences(@NonNull final Context context) {
        return context.getSharedPreferences("com.belbelix.sdk.insights.v1", Context.MODE_PRIVATE);
    }

}
