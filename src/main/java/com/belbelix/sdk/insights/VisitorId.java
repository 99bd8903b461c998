/*
 * Holds a visitor id value, its source type and the app package name, and moves them to and from
 * SharedPreferences under three keys sharing one prefix. save writes key.value, key.type and
 * key.packageName into an editor without committing. The Builder's preferences constructor reads
 * the same keys back. build gives null whenever any of the three is missing, so a partly stored id
 * reads as no id.
 */
package com.belbelix.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

class VisitorId {

    enum IdType {
        GAID,
        ANDROID_ID,
        INTERNAL_ID;

        /**
         * Matches ignoring case, so "gaid" yields GAID; a null or unknown name yields null.
         */
        @Nullable
        static IdType fromName(@Nullable String name) {

            for (IdType value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    @NonNull
    final String value;
    @NonNull
    final IdType type;
    @NonNull
    final String packageName;

    @VisibleForTesting
    VisitorId(@NonNull String value,
              @NonNull IdType type,
              @NonNull String packageName) {

        this.value = value;
        this.type = type;
        this.packageName = packageName;
    }

    /**
     * The caller must apply or commit the editor for these writes to persist.
     */
    void save(@NonNull SharedPreferences.Editor editor,
              @NonNull String key) {

        editor.putString(key + ".value", value);
        editor.putString(key + ".type", type.name());
        editor.putString(key + ".packageName", packageName);
    }

    @Override
    public String toString() {
        return "VisitorId{" +
                "value=" + value +
                ", type='" + type + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }

    static class Builder {

        @Nullable
        private String value;
        @Nullable
        private IdType type;
        @Nullable
        private String packageName;

        Builder() {

        }

        Builder(@NonNull SharedPreferences preferences,
                @NonNull String key) {

            value = preferences.getString(key + ".value", null);
            // A stored type name matching no constant leaves type null, which makes build return
            // null.
            type = IdType.fromName(preferences.getString(key + ".type", null));
            packageName = preferences.getString(key + ".packageName", null);
        }

        @NonNull
        Builder setType(@Nullable IdType type) {
            this.type = type;
            return this;
        }

        @NonNull
        Builder setValue(@Nullable String value) {
            this.value = value;
            return this;
        }

        /**
         * Returns null unless value, type and packageName are all non-null; nothing else is
         * checked, so empty strings pass.
         */
        @Nullable
        public VisitorId build() {

            if (value == null ||
                    type == null ||
                    packageName == null) {
                return null;
            }
            return new VisitorId(value, type, packageName);
        }

        @NonNull
        Builder setPackageName(@Nullable String packageName) {
            this.packageName = packageName;
            return this;
        }
    }
}
