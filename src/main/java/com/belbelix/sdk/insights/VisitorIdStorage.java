/*
 * Persists one visitor id in the insights preferences under the "visitorId" key prefix; load
 * returns null until a complete id is stored.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class VisitorIdStorage extends InsightsPreferences {

    @Nullable
    static VisitorId load(@NonNull Context context) {

        return new VisitorId.Builder(getPreferences(context), "visitorId").build();
    }

    static void save(@NonNull Context context,
                     @NonNull VisitorId visitorId) {

        final SharedPreferences.Editor editor = getPreferences(context).edit();
        visitorId.save(editor, "visitorId");

        // apply writes to disk in the background but updates memory at once.
        editor.apply();
    }
}
