/*
 * Uploads stored signal files for expired sessions and returns the updated session set. run needs
 * a stored visitor id and a configuration whose canUpload is true. When both hold,
 * sendVisitorSignals builds a PUT request with visitor headers and sendSignals walks the
 * configuration's sessions. run then saves a configuration copy holding the new set. Each session
 * is kept as is, dropped, dropped with its file deleted, or replaced by a retry copy.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.belbelix.sdk.consts.SDK;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class SignalsJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final SignalFileStore signalsCache;

    SignalsJob(@NonNull Context context,
               @NonNull HttpClient httpClient,
               @NonNull SignalFileStore signalsCache) {

        this.context = context.getApplicationContext();
        this.httpClient = httpClient;
        this.signalsCache = signalsCache;
    }

    @NonNull
    @WorkerThread
    private Set<MetricSession> sendSignals(@NonNull HttpRequest request,
                                           @NonNull Set<MetricSession> sessionSet) {

        // Built fresh, so any session not added here is forgotten once run saves the result.
        final Set<MetricSession> updatedSet = new HashSet<>();
        for (MetricSession session : sessionSet) {

            // A session that has not expired is carried over untouched and its file is not read.
            if (!session.isExpired()) {
                // keep this for later
                updatedSet.add(session);
                continue;
            }

            // When the file is missing or unreadable the session is dropped, but nothing is
            // deleted from the store.
            final SignalFile signalFile = signalsCache.openFile(session);
            if (signalFile == null || !signalFile.isReadable()) {
                // file or session is invalid. we dont keep this
                continue;
            }

            // An expired session that is no longer kept loses both its entry and its file without
            // any upload.
            if (!session.isKept()) {
                Logger.internal(String.format(
                        "Insights | SignalsJob | Expired | Signals file size: %s",
                        Formatter.formatFileSize(context, signalFile.getLength())
                ));
                // ttl has expired. it's not worth keeping this signal's file anymore
                signalsCache.delete(session);
                continue;
            }

            // Each upload copies the base request and sets this session's file as the body.
            try {
                final int responseCode = httpClient.execute(
                        request.newBuilder()
                                .setBody(signalFile.toHttpBody())
                                .build()
                ).getStatusCode();

                Logger.internal(String.format(
                        "Insights | SignalsJob | Sending | File size: %s, ttl would expire in: %s | Response code: %s",
                        Formatter.formatFileSize(context, signalFile.getLength()),
                        DateUtils.formatElapsedTime(session.getRemainingKeep() / DateUtils.SECOND_IN_MILLIS),
                        responseCode
                ));

                // Any code below 400, plus 422, ends the session. For example 200 or 304 deletes
                // it, while 404 or 500 falls through to the retry step.
                if (responseCode < 400 || responseCode == 422) {
                    // it's time to forget this session
                    signalsCache.delete(session);
                    continue;
                }
            } catch (IOException e) {
                // retried below with a backoff
            }

            // mark this for future try, using a backoff
            final int numFailures = session.numFailures + 1;
            // Failed responses and IOExceptions land here. The copy counts one more failure, 0
            // becoming 1 on the first, and expires at now plus the Backoff delay for that count
            // and ttl.
            final MetricSession newSession = session.toBuilder()
                    .setNumFailures(numFailures)
                    .setExpired(
                            Clock.now() + new Backoff(numFailures, session.ttl).getDelay()
                    )
                    .build();

            // If the builder returns null the session is left out of the result, and its file
            // stays in the store.
            if (newSession != null) {
                updatedSet.add(newSession);
            }
        }

        return updatedSet;
    }

    @NonNull
    @VisibleForTesting
    InsightsConfiguration sendVisitorSignals(@NonNull VisitorId visitorId,
                                             @NonNull InsightsConfiguration configuration) {

        // The visitor id value, its type name, the package name and the SDK version travel as
        // headers on every upload.
        final HttpRequest.Builder requestBuilder = new HttpRequest.Builder()
                .setHttpMethod(HttpMethod.PUT)
                .setUrl(configuration.endpointUrl)
                .addHeader("Ampiri-Visitor-Id", visitorId.value)
                .addHeader("Ampiri-Visitor-Id-Type", visitorId.type.name())
                .addHeader("Ampiri-App-Bundle", visitorId.packageName)
                .addHeader("Ampiri-Sdk-Version", SDK.getVersion());

        return configuration.toBuilder()
                .setMetaDataDescriptorSet(sendSignals(
                        requestBuilder.build(),
                        configuration.metaDataDescriptors
                ))
                .build();
    }

    @Override
    public void run() {

        final VisitorId visitorId = VisitorIdStorage.load(context);
        if (visitorId == null) {
            return;
        }

        InsightsConfiguration configuration = ConfigurationStore.load(context);
        if (configuration.canUpload()) {

            ConfigurationStore.save(context, sendVisitorSignals(visitorId, configuration));
        }
    }
}
