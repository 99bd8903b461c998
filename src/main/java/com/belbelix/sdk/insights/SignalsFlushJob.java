/*
 * Appends one given signal to the current session's file and records the file size in the session.
 * It works only while a session exists and collection is on. The signal is written once for each
 * enabled metric whose key matches its key, ignoring case. The size is saved through a session
 * modifier in the same configuration save.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

class SignalsFlushJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final SignalFileStore store;
    @NonNull
    private final Signal signal;

    /* package */ SignalsFlushJob(@NonNull Context context,
                                  @NonNull SignalFileStore store,
                                  @NonNull Signal signal) {
        this.context = context;
        this.store = store;
        this.signal = signal;
    }

    @VisibleForTesting
    /* package */ List<Signal> collectSignals(@NonNull List<Metric> metrics) {
        final List<Signal> collected = new ArrayList<>();
        for (final Metric metric : metrics) {
            // Two enabled metrics with the same key ignoring case cause two copies of the signal;
            // no match writes nothing.
            if (metric.isEnabled() && metric.key.equalsIgnoreCase(signal.key)) {
                collected.add(signal);
            }
        }
        return collected;
    }

    @Override
    public void run() {
        final InsightsConfiguration configuration = ConfigurationStore.load(context);
        if (configuration.metaDataDescriptor != null && configuration.isCollecting()) {
            final SignalFile file = store.openFile(configuration.metaDataDescriptor);
            if (file != null) {
                // Closing before the save flushes the buffered data, so getLength() counts the
                // newly written line.
                file.write(collectSignals(configuration.signals));
                file.close();
                ConfigurationStore.save(context, configuration.toBuilder()
                        .transformMetaDataDescriptor(
                                new Insights.ConfigModifier<MetricSession.MetricSessionBuilder>() {
                                    @Override
                                    public MetricSession.MetricSessionBuilder modify(
                                            @NonNull final MetricSession.MetricSessionBuilder builder) {
                                        return builder
                                                .setSignalSampleBytes(file.getLength());
                                    }
                                }
                        )
                        .build());
            }
        }
    }
}
