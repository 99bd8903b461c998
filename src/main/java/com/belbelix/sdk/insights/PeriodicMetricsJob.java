/*
 * Collects every due metric into the current session's signal file and saves the updated state.
 * run() loads the configuration and does nothing without a session or while not collecting. It
 * opens the session's file and saves a configuration whose metric list comes from collectMetrics
 * and whose session records the file length. collectMetrics calls each enabled metric whose
 * interval has elapsed, turns each returned value into a Signal, writes all signals as one batch,
 * closes the file, and returns the metric list with new schedules and states.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PeriodicMetricsJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final SignalFileStore store;

    /* package */ PeriodicMetricsJob(@NonNull Context context, @NonNull SignalFileStore store) {
        this.context = context;
        this.store = store;
    }

    /**
     * Returns one metric for each input metric, in the same order. Metrics that are not due are
     * passed through unchanged.
     */
    @NonNull
    @VisibleForTesting
    /* package */ List<Metric> collectMetrics(@NonNull List<Metric> metrics,
                                              @NonNull SignalFile signalFile) {

        final List<Signal> resultSignals = new ArrayList<>();
        final List<Metric> resultMetrics = new ArrayList<>();

        for (Metric metric : metrics) {
            // Disabled metrics, metrics marked NO_PERMISSIONS, metrics without an interval and
            // metrics not yet due are all skipped.
            if (metric.isEnabled() && metric.interval != null && metric.interval.isElapsed()) {

                Logger.internal("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                        " | Collection started");

                // Execute full metric cycle
                final MetricResult metricResult = metric.collectMetric(context);

                // Each value becomes its own signal with the metric's key and the current time;
                // the builder drops null values.
                if (!metricResult.values.isEmpty()) {

                    // Create signals
                    for (Object result : metricResult.values) {
                        final Signal signal = new Signal.SignalBuilder()
                                .setKey(metric.key)
                                .setValue(result)
                                .setDatetime(new Date())
                                .build();

                        if (signal != null) {
                            Logger.internal("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                                    " | Result signal: " + signal);

                            resultSignals.add(signal);
                        }
                    }
                }

                // clear the elapsed time so the next execution time is recalculated
                final Metric.MetricBuilder metricBuilder = metric.toBuilder()
                        .setIntervalBuilder(metric.interval.toBuilder().setElapsed(null));

                // Once a metric is marked NO_PERMISSIONS, isEnabled() is false, so later runs skip
                // it until its state changes.
                if (metricResult.noPermissions) {
                    Logger.internal("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                            " | Result: NO_PERMISSIONS");

                    metricBuilder.setState(
                            Metric.MetricState.NO_PERMISSIONS
                    );
                }

                Logger.internal("Insights | PeriodicMetricsJob | Metric key: " + metric.key +
                        " | Collection finished");

                // build() returns null only when the key or state is missing; the unchanged metric
                // is kept in that case.
                final Metric updatedMetric = metricBuilder.build();
                resultMetrics.add(updatedMetric != null ? updatedMetric : metric);

            } else {
                resultMetrics.add(metric);
            }
        }

        // Every collected signal is written as one line. The file is closed even when nothing was
        // collected, because write() does nothing for an empty list.
        signalFile.write(resultSignals);
        signalFile.close();

        return resultMetrics;
    }

    @Override
    public void run() {
        final InsightsConfiguration configuration = ConfigurationStore.load(context);
        // Both a current session and active collection are required.
        if (configuration.metaDataDescriptor != null && configuration.isCollecting()) {
            final SignalFile signalFile = store.openFile(configuration.metaDataDescriptor);
            // A null file means the storage directory could not be created; the metrics are then
            // left uncollected and nothing is saved.
            if (signalFile != null) {
                ConfigurationStore.save(context, configuration.toBuilder()
                        .transformMetaDataDescriptor(
                                new Insights.ConfigModifier<MetricSession.MetricSessionBuilder>() {
                                    @Override
                                    public MetricSession.MetricSessionBuilder modify(
                                            @NonNull final MetricSession.MetricSessionBuilder session) {
                                        return session
                                                .setSignalSampleBytes(signalFile.getLength());
                                    }
                                })
                        .setSignalList(collectMetrics(configuration.signals, signalFile))
                        .build());
            }
        }
    }

}
