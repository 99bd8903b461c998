/*
 * Keeps one InsightsConfiguration in the preferences returned by the inherited getPreferences,
 * under the key prefix "configuration". load rebuilds it through the preferences builder, so
 * absent keys get the builder's defaults. save writes every field and then calls apply, which
 * commits asynchronously.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Loads and saves the InsightsConfiguration in preferences
 */
class ConfigurationStore extends InsightsPreferences {

    @NonNull
    static InsightsConfiguration load(@NonNull Context context) {
        return new InsightsConfiguration.InsightsConfigurationBuilder(
                getPreferences(context), "configuration")
                .build();
    }

    static void save(@NonNull Context context, @NonNull InsightsConfiguration configuration) {
        final SharedPreferences.Editor prefs = getPreferences(context).edit();
        configuration.save(prefs, "configuration");
        prefs.apply();
    }
}
