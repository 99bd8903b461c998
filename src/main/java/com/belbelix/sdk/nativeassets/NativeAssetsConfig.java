package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;

/**
 * Which images of a native-assets ad are downloaded before it is delivered.
 */
public final class NativeAssetsConfig {

    /**
     * The Builder leaves all three false, so nothing is prefetched unless it is asked for.
     */
    final boolean prefetchIcon;
    final boolean prefetchImage;
    final boolean prefetchAdChoiceIcon;

    /**
     * Values are copied out of the builder, so the built config never changes afterwards.
     */
    private NativeAssetsConfig(@NonNull Builder builder) {
        this.prefetchIcon = builder.prefetchIcon;
        this.prefetchImage = builder.prefetchImage;
        this.prefetchAdChoiceIcon = builder.prefetchAdChoiceIcon;
    }

    public static final class Builder {

        private boolean prefetchIcon;
        private boolean prefetchImage;
        private boolean prefetchAdChoiceIcon;

        @NonNull
        public Builder prefetchIcon(boolean prefetchIcon) {
            this.prefetchIcon = prefetchIcon;
            return this;
        }

        @NonNull
        public Builder prefetchImage(boolean prefetchImage) {
            this.prefetchImage = prefetchImage;
            return this;
        }

        @NonNull
        public Builder prefetchAdChoiceIcon(boolean prefetchAdChoiceIcon) {
            this.prefetchAdChoiceIcon = prefetchAdChoiceIcon;
            return this;
        }

        @NonNull
        public NativeAssetsConfig build() {
            return new NativeAssetsConfig(this);
        }
    }
}
