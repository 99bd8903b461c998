/*
 * When the configuration asks for rotation, gives the current session a new random id and clears
 * its expiry so build() sets it to now plus the ttl. The old session is added to the descriptor
 * set, kept until now plus collectedSignalsTtl. Both changes go out in a single configuration
 * save.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.UUID;

class ResetSessionJob implements Runnable {

    @NonNull
    private final Context context;

    /* package */ ResetSessionJob(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final InsightsConfiguration configuration = ConfigurationStore.load(context);
        if (configuration.metaDataDescriptor != null && configuration.shouldRotate()) {
            // Each toBuilder() call starts from the unchanged stored session, so the entry added
            // to the set keeps the old id.
            ConfigurationStore.save(context, configuration.toBuilder()
                    .setMetaDataDescriptor(
                            configuration.metaDataDescriptor.toBuilder()
                                    .setId(UUID.randomUUID().toString())
                                    .setExpired(null))
                    .setMetaDataDescriptors(new InsightsConfiguration.MetaDataDescriptorSet(configuration.metaDataDescriptors)
                            .toBuilder()
                            .add(configuration.metaDataDescriptor.toBuilder()
                                    .setKeep(Clock.now() + configuration.collectedSignalsTtl)))
                    .build());
        }
    }

}
