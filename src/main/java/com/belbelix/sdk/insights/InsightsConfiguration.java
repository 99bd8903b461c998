/*
 * Holds an immutable insights configuration and derives scheduling decisions from it: whether
 * signals are collected, whether the current session should rotate, whether gathered data may be
 * uploaded, and how long to wait before the next action. Instances come from
 * InsightsConfigurationBuilder, which reads from preferences, from a server JSON object or from an
 * existing instance, and whose build replaces missing or out-of-range values with defaults. save
 * writes exactly the keys that the preferences builder reads, all under one caller-given prefix,
 * so the two must change together. The nested SignalSet and MetaDataDescriptorSet wrap the signal
 * list and the descriptor set for merging, persisting and JSON output.
 */
package com.belbelix.sdk.insights;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.ByteArrayHttpBody;
import com.belbelix.sdk.network.http.HttpBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Insights internal configuration model
 * <p>
 * This object is stored to/loaded from preferences
 */
class InsightsConfiguration {

    /**
     * the {@link MetricSession} data
     */
    @Nullable
    final MetricSession metaDataDescriptor;

    /**
     * configuration's endpointUrl
     */
    @Nullable
    final String endpointUrl;

    /**
     * send interval in ms, also used as the ttl of the session descriptor
     */
    @VisibleForTesting
    final long sendInterval;

    /**
     * send limit in bytes
     */
    @VisibleForTesting
    final long sendLimitBytes;

    /**
     * configuration TTL in ms, used to compute the expiry time
     */
    final long ttl;

    /**
     * TTL of the collected signals in ms
     */
    final long collectedSignalsTtl;

    /**
     * either if signal collection is enabled/disabled
     */
    @NonNull
    final CollectionState collectionState;

    /**
     * defined signals with their current state
     */
    @NonNull
    final List<Metric> signals;

    /**
     * Descriptor sessions used for uploading, deduplicated by id when built; canUpload requires at
     * least one, and getNextDelay takes the smallest remaining TTL among them as the upload delay.
     */
    @NonNull
    final Set<MetricSession> metaDataDescriptors;

    /**
     * Expiry time, as given by {@link Clock#now()}
     */
    @VisibleForTesting
    final long expired;

    /**
     * Number of load failures.
     * Defaults to 0
     */
    @VisibleForTesting
    final int numFailures;

    /**
     * Defines the alarm type.
     * Defaults to 1
     */
    @VisibleForTesting
    final int alarmType;

    /**
     * Wraps signals and descriptors in unmodifiable views rather than copies, so changes made
     * later to the passed collections still show through; none of the defaults that build supplies
     * are applied here, so direct callers must pass valid values.
     */
    @VisibleForTesting
    InsightsConfiguration(@Nullable MetricSession metaDataDescriptor,
                          @NonNull Set<MetricSession> metaDataDescriptors,
                          @Nullable String endpointUrl,
                          long sendInterval,
                          long sendLimitBytes,
                          @NonNull List<Metric> signals,
                          @NonNull CollectionState collectionState,
                          long ttl,
                          long collectedSignalsTtl,
                          long expired,
                          int numFailures,
                          int alarmType) {

        this.metaDataDescriptor = metaDataDescriptor;
        this.endpointUrl = endpointUrl;
        this.sendInterval = sendInterval;
        this.sendLimitBytes = sendLimitBytes;
        this.ttl = ttl;
        this.collectedSignalsTtl = collectedSignalsTtl;
        this.collectionState = collectionState;
        this.signals = Collections.unmodifiableList(signals);
        this.metaDataDescriptors = Collections.unmodifiableSet(metaDataDescriptors);
        this.expired = expired;
        this.numFailures = numFailures;
        this.alarmType = alarmType;
    }

    /**
     * Saves this object to provided {@link android.content.SharedPreferences.Editor}
     * with the given prefix
     *
     * @param editor The {@link android.content.SharedPreferences.Editor} instance
     * @param prefix The prefix
     */
    void save(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {

        // A null descriptor removes its keys, so a descriptor saved earlier under the same prefix
        // is not read back on the next load.
        if (metaDataDescriptor != null) {
            metaDataDescriptor.saveToPreferences(editor, prefix + ".metaDataDescriptor");
        } else {
            MetricSession.removeFromPreferences(editor, prefix + ".metaDataDescriptor");
        }
        // A null URL is passed to putString, which the preferences editor treats as removing the
        // key, so the next load reads it back as null.
        editor.putString(prefix + ".endpointUrl", endpointUrl);
        editor.putLong(prefix + ".sendInterval", sendInterval);
        editor.putLong(prefix + ".sendLimitBytes", sendLimitBytes);
        editor.putLong(prefix + ".ttl", ttl);
        editor.putLong(prefix + ".collectedSignalsTtl", collectedSignalsTtl);
        // Stored by constant name and read back by CollectionState.fromName, so renaming a
        // constant makes old stored values load as null and then default to DISABLED.
        editor.putString(prefix + ".collectionState", collectionState.name());
        // Writes a count plus indexed entries, in the layout SignalSetBuilder reads back.
        new SignalSet(signals).save(editor, prefix + ".signals");
        new MetaDataDescriptorSet(metaDataDescriptors)
                .save(editor, prefix + ".metaDataDescriptors");
        // Stored as an absolute time, so the expiry survives a process restart instead of being
        // recomputed from ttl.
        editor.putLong(prefix + ".expired", expired);
        editor.putInt(prefix + ".numFailures", numFailures);
        editor.putInt(prefix + ".alarmType", alarmType);
    }

    /**
     * Merges this with configuration into a new {@link InsightsConfiguration} object
     *
     * @param configuration The configuration to merge with
     * @return an {@link InsightsConfiguration} instance
     */
    @NonNull
    InsightsConfiguration merge(@NonNull InsightsConfiguration configuration) {

        /* replicate configuration. this is critical as not all props change on */
        /* config update, ie UID */
        final InsightsConfigurationBuilder builder = new InsightsConfigurationBuilder(this);

        // Three cases. If both descriptors exist, the incoming one is taken but keeps the current
        // id, so the session identity survives the update. If only the incoming one exists, it
        // gets a fresh random id. Otherwise the replicated builder keeps the current descriptor,
        // or none.
        if (this.metaDataDescriptor != null && configuration.metaDataDescriptor != null) {
            /* keep id from current descriptor and apply rest props */
            /* from updated configuration */
            builder.setMetaDataDescriptor(
                    configuration.metaDataDescriptor.toBuilder().setId(metaDataDescriptor.id));
        } else if (this.metaDataDescriptor == null && configuration.metaDataDescriptor != null) {
            /* no current descriptor, take the updated one with a new random id */
            builder.setMetaDataDescriptor(configuration.metaDataDescriptor.toBuilder()
                    .setId(UUID.randomUUID().toString()));
        }

        // Incoming values replace endpoint, intervals, limits, ttls, collection state and alarm
        // type, while metaDataDescriptors stay those of this instance. Passing null for expired
        // and numFailures makes build reset the failure count to 0 and the expiry to now + ttl.
        // For example, with now = 1000 and ttl = 86400000, expired becomes 86401000. If no
        // descriptor results, build sets expired to now instead.
        return builder
                // updated config props
                .setEndpointUrl(configuration.endpointUrl)
                .setSendInterval(configuration.sendInterval)
                .setSendLimitBytes(configuration.sendLimitBytes)
                // merge signal state
                .setSignals(
                        new SignalSet(signals).merge(configuration.signals).toBuilder())
                .setCollectionState(configuration.collectionState)
                // update ttls
                .setTtl(configuration.ttl)
                .setCollectedSignalsTtl(configuration.collectedSignalsTtl)
                // update alarm type, reset expiry and failure count
                .setAlarmType(configuration.alarmType)
                .setExpired(null)
                .setNumFailures(null)
                .build();
    }

    /**
     * Determines if signals should be collected at the moment
     *
     * @return either if should be collected or not
     */
    boolean isCollecting() {
        // Requires all three conditions at once: a non-expired configuration, zero failures and an
        // explicitly ENABLED state. A build without a descriptor and without failures sets expired
        // to now, so that configuration never collects.
        return !isExpired()
                && numFailures == 0 /* no failures */
                && collectionState == CollectionState.ENABLED /* collection enabled */;
    }

    /**
     * Determines if the current signal session should be rotated, i.e. there are no
     * failures and the session descriptor is expired or has reached {@link #sendLimitBytes}
     *
     * @return either should be rotated or not
     */
    boolean shouldRotate() {
        // Uses <= 0 where the other checks use == 0. The size check is inclusive: with
        // sendLimitBytes = 1000000, a session holding exactly 1000000 sample bytes already
        // rotates.
        return numFailures <= 0
                && metaDataDescriptor != null
                && (metaDataDescriptor.isExpired() || metaDataDescriptor.signalSampleBytes >=
                sendLimitBytes);
    }

    /**
     * Determines whether gathered data can be uploaded to the server
     */
    boolean canUpload() {
        // An empty or null URL, any failure, or an empty descriptor set blocks uploading.
        return !TextUtils.isEmpty(endpointUrl)
                && numFailures == 0 /* no failures */
                && !metaDataDescriptors.isEmpty();
    }

    /**
     * The comparison is inclusive, so a configuration whose expired equals now is already expired;
     * build depends on this when it sets expired to now.
     */
    boolean isExpired() {
        return expired <= Clock.now();
    }

    /**
     * Get delay till this is expired
     */
    @VisibleForTesting
    long getExpiryDelay() {

        // Clamped at 0 so that a configuration expired in the past yields an immediate delay
        // instead of a negative one; for example, expired = 5000 and now = 8000 gives 0.
        return Math.max(0, expired - Clock.now());
    }

    /**
     * Gets the next interval this is required to invoke an action
     *
     * @return interval
     */
    @VisibleForTesting
    long getNextDelay() {

        // Long.MAX_VALUE stands for no scheduled action, and each applicable candidate can only
        // lower it. For example, a configuration update in 3600000 ms, a sampling delay of 60000
        // ms and no upload gives 60000.
        long delay = Long.MAX_VALUE;

        // next configuration setup call
        delay = Math.min(delay, logDelay(
                        getExpiryDelay(),
                        "Insights | configuration update delay: ")
        );

        // Sampling and rotation delays are considered only while a session descriptor exists; the
        // upload delay below is considered either way.
        if (metaDataDescriptor != null) {

            // next signal sampling
            if (isCollecting()) {

                // Contributes only when isCollecting holds, using the soonest pending interval
                // among enabled signals.
                delay = Math.min(delay, logDelay(
                        new SignalSet(signals).getMinRotationDelay(),
                        "Insights | data gathering delay: ")
                );
            }
            // next time should rotate
            if (shouldRotate()) {

                // Uses the descriptor's remaining TTL, which build set from sendInterval, as the
                // time until the next rotation.
                delay = Math.min(delay, logDelay(
                        this.metaDataDescriptor.getRemainingTtl(),
                        "Insights | signals rotation delay: ")
                );
            }
        }
        // next upload interval
        return canUpload() ? Math.min(delay, logDelay(
                new MetaDataDescriptorSet(metaDataDescriptors).getMinInterval(),
                "Insights | data upload delay: ")
        ) : delay;
    }

    /**
     * Returns its input unchanged so it can wrap each candidate inline. Milliseconds are converted
     * to whole seconds before formatting, so 90000 ms is logged as "01:30", and Long.MAX_VALUE is
     * logged as "None".
     */
    private static long logDelay(long delay, @NonNull String message) {

        Logger.internal(
                message +
                        (delay == Long.MAX_VALUE ? "None" :
                                DateUtils.formatElapsedTime(delay / DateUtils.SECOND_IN_MILLIS))
        );

        return delay;
    }

    int getAlarmType() {
        return alarmType;
    }

    /**
     * merges current signal values into json body
     */
    @NonNull
    private JSONObject addSignals(@NonNull JSONObject object) throws JSONException {

        // The body carries only the current signal values, under the "signals" key.
        object.put("signals", new SignalSet(signals).toJsonArray());

        return object;
    }

    /**
     * Gets this as http body
     *
     * @return a {@link HttpBody} instance
     */
    @Nullable
    HttpBody toHttpBody() {

        // JSON or encoding failures are swallowed and reported as a null body, so callers must
        // handle null instead of catching an exception.
        HttpBody httpBody;

        try {
            // wrap signal set into a signals key
            httpBody = new ByteArrayHttpBody(toJson().toString(), "application/json");
        } catch (UnsupportedEncodingException | JSONException ignored) {
            httpBody = null;
        }

        return httpBody;
    }

    /**
     * Gets this as a {@link JSONObject} instance
     *
     * @return a {@link JSONObject} instance
     */
    @NonNull
    JSONObject toJson() throws JSONException {

        // Only signals are serialized; endpoint, intervals and descriptors are not part of this
        // JSON.
        return addSignals(new JSONObject());
    }

    @NonNull
    InsightsConfigurationBuilder toBuilder() {
        return new InsightsConfigurationBuilder(this);
    }

    /**
     * Internal enum with collection states
     */
    @VisibleForTesting
    enum CollectionState {

        ENABLED,
        DISABLED;

        /**
         * Matches ignoring case, so "enabled" maps to ENABLED. Null, empty or unknown names return
         * null, which build turns into DISABLED.
         */
        @Nullable
        static CollectionState fromName(@Nullable String name) {

            CollectionState state = null;

            if (!TextUtils.isEmpty(name)) {
                for (CollectionState value : values()) {
                    if (value.name().equalsIgnoreCase(name)) {
                        state = value;
                        break;
                    }
                }
            }

            return state;
        }

    }

    /**
     * Internal builder helper class
     */
    static class InsightsConfigurationBuilder {

        /**
         * Every field is nullable: null means the value was not provided, and build replaces it
         * with a default.
         */
        @Nullable
        private String endpointUrl;

        @Nullable
        private Long sendInterval;

        @Nullable
        private Long sendLimitBytes;

        @Nullable
        private Long ttl;

        @Nullable
        private Long collectedSignalsTtl;

        @Nullable
        private CollectionState collectionState;

        @Nullable
        private SignalSet.SignalSetBuilder signals;

        @Nullable
        private MetaDataDescriptorSet.MetaDataDescriptorSetBuilder metaDataDescriptors;

        @Nullable
        private Long expired;

        @Nullable
        private Integer numFailures;

        @Nullable
        private Integer alarmType;

        @Nullable
        private MetricSession.MetricSessionBuilder metaDataDescriptor;

        /**
         * The descriptor and signals builders are always created, even when their keys are
         * missing. Scalar fields are set only when their key exists, because getLong and getInt
         * would otherwise return a default that cannot be told apart from a stored value.
         */
        InsightsConfigurationBuilder(@NonNull SharedPreferences preferences,
                                     @NonNull String prefix) {

            metaDataDescriptor = new MetricSession.MetricSessionBuilder(preferences,
                    prefix + ".metaDataDescriptor");
            endpointUrl = preferences.getString(prefix + ".endpointUrl", null);
            // For example, a missing sendInterval stays null and build sets it to 0, while a
            // stored 5000 is kept as 5000.
            if (preferences.contains(prefix + ".sendInterval")) {
                sendInterval = preferences.getLong(prefix + ".sendInterval", 0L);
            }
            if (preferences.contains(prefix + ".sendLimitBytes")) {
                sendLimitBytes = preferences.getLong(prefix + ".sendLimitBytes", 0L);
            }
            if (preferences.contains(prefix + ".ttl")) {
                ttl = preferences.getLong(prefix + ".ttl", 0L);
            }
            if (preferences.contains(prefix + ".collectedSignalsTtl")) {
                collectedSignalsTtl = preferences.getLong(prefix + ".collectedSignalsTtl", 0);
            }
            collectionState = CollectionState.fromName(
                    preferences.getString(prefix + ".collectionState", null)
            );
            signals = new SignalSet.SignalSetBuilder(preferences, prefix + ".signals");

            // With no stored count the field stays null, and build substitutes an empty descriptor
            // set.
            if (preferences.contains(prefix + ".metaDataDescriptors")) {
                metaDataDescriptors =
                        new MetaDataDescriptorSet.MetaDataDescriptorSetBuilder(preferences,
                                prefix + ".metaDataDescriptors");
            }

            if (preferences.contains(prefix + ".expired")) {
                expired = preferences.getLong(prefix + ".expired", 0L);
            }

            if (preferences.contains(prefix + ".numFailures")) {
                numFailures = preferences.getInt(prefix + ".numFailures", 0);
            }

            if (preferences.contains(prefix + ".alarmType")) {
                alarmType = preferences.getInt(prefix + ".alarmType", 1);
            }

        }

        /**
         * This is replication builder
         * If you add new property to {@link InsightsConfiguration}
         * do not forget to map against new one
         */
        private InsightsConfigurationBuilder(@NonNull InsightsConfiguration configuration) {

            // Copies every field. Signals and descriptors are turned back into builders, so build
            // creates fresh collections instead of sharing the source's unmodifiable views.
            metaDataDescriptor = configuration.metaDataDescriptor == null ?
                    null : configuration.metaDataDescriptor.toBuilder();
            endpointUrl = configuration.endpointUrl;
            sendInterval = configuration.sendInterval;
            sendLimitBytes = configuration.sendLimitBytes;
            ttl = configuration.ttl;
            collectedSignalsTtl = configuration.collectedSignalsTtl;
            collectionState = configuration.collectionState;
            signals = new SignalSet(configuration.signals).toBuilder();
            metaDataDescriptors = new MetaDataDescriptorSet(configuration.metaDataDescriptors)
                    .toBuilder();
            expired = configuration.expired;
            numFailures = configuration.numFailures;
            alarmType = configuration.alarmType;
        }

        /**
         * The descriptor always gets a new random id, which merge replaces with the current id
         * when one exists. expired, numFailures and the descriptor set are not read from JSON, so
         * build gives them defaults: now + ttl (or now when no descriptor builds), 0 failures and
         * an empty set.
         */
        InsightsConfigurationBuilder(@NonNull JSONObject object) {

            metaDataDescriptor = new MetricSession.MetricSessionBuilder()
                    .setId(UUID.randomUUID().toString());

            endpointUrl = object.optString("endpointUrl", null);
            // -1 is the "absent" sentinel, so an explicit value of -1 is also treated as missing.
            // For example, "sendInterval": -1 stays null and becomes 0 in build, while -5 is
            // stored and then clamped to 0 by build.
            if (object.optLong("sendInterval", -1) != -1) {
                sendInterval = object.optLong("sendInterval");
            }
            if (object.optLong("sendLimitBytes", -1) != -1) {
                sendLimitBytes = object.optLong("sendLimitBytes");
            }
            if (object.optLong("ttl", -1) != -1) {
                ttl = object.optLong("ttl");
            }
            if (object.optLong("collectedSignalsTtl", -1) != -1) {
                collectedSignalsTtl = object.optLong("collectedSignalsTtl");
            }
            if (object.optInt("alarmType", -1) != -1) {
                alarmType = object.optInt("alarmType");
            }
            collectionState = CollectionState.fromName(object.optString("collectionState", null));
            // A missing or empty array leaves the list builder empty, which builds an empty signal
            // list.
            signals = new SignalSet.SignalSetBuilder(object.optJSONArray("signals"));
        }

        /**
         * Creates an empty descriptor builder first so the modifier always receives one, then
         * stores whatever the modifier returns as the new builder.
         */
        @NonNull
        InsightsConfigurationBuilder transformMetaDataDescriptor(
                @NonNull Insights.ConfigModifier<MetricSession.MetricSessionBuilder> configModifier) {

            if (metaDataDescriptor == null) {
                metaDataDescriptor = new MetricSession.MetricSessionBuilder();
            }
            metaDataDescriptor = configModifier.modify(metaDataDescriptor);
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setMetaDataDescriptors(
                @Nullable MetaDataDescriptorSet.MetaDataDescriptorSetBuilder builder) {

            this.metaDataDescriptors = builder;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setSignals(@Nullable SignalSet.SignalSetBuilder signals) {

            this.signals = signals;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setCollectionState(@Nullable CollectionState state) {

            this.collectionState = state;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setMetaDataDescriptor(
                @Nullable MetricSession.MetricSessionBuilder state) {

            this.metaDataDescriptor = state;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setNumFailures(@Nullable Integer numFailures) {

            this.numFailures = numFailures;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setSendInterval(@Nullable Long sendInterval) {

            this.sendInterval = sendInterval;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setEndpointUrl(@Nullable String endpointUrl) {

            this.endpointUrl = endpointUrl;
            return this;
        }

        /**
         * Converts a plain list through SignalSet, so duplicate keys collapse to the last one
         * before building.
         */
        @NonNull
        InsightsConfigurationBuilder setSignalList(@NonNull List<Metric> signals) {

            this.signals = new SignalSet(signals).toBuilder();
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setMetaDataDescriptorSet(@NonNull Set<MetricSession> states) {

            this.metaDataDescriptors = new MetaDataDescriptorSet(states).toBuilder();
            return this;
        }

        /**
         * Fills defaults by assigning the builder's own fields, so the builder is changed and a
         * second build sees the defaults already applied.
         */
        @NonNull
        InsightsConfiguration build() {

            // Must run before the descriptor TTL is set below, which reuses this value; negative
            // or missing intervals become 0.
            if (sendInterval == null || sendInterval < 0) {
                sendInterval = 0L;
            }

            if (metaDataDescriptor != null) {
                // The session descriptor's TTL always follows sendInterval, whatever TTL it was
                // built with.
                metaDataDescriptor.setTtl(sendInterval);
            }

            if (sendLimitBytes == null || sendLimitBytes < 0) {
                sendLimitBytes = 1000000L; // default 1MB
            }

            // Both missing and non-positive values are replaced here, while sendLimitBytes above
            // accepts 0.
            if (ttl == null || ttl <= 0) {
                ttl = 24 * 60 * 60 * 1000L; // default 1 day
            }

            if (collectedSignalsTtl == null || collectedSignalsTtl <= 0) {
                collectedSignalsTtl = 120960000L; // default 1.4 days
            }

            if (collectionState == null) {
                collectionState = CollectionState.DISABLED; // disabled by default
            }

            if (signals == null) {
                signals = new SignalSet.SignalSetBuilder();
            }

            if (metaDataDescriptors == null) {
                metaDataDescriptors = new MetaDataDescriptorSet.MetaDataDescriptorSetBuilder();
            }

            // Computed after ttl has its default, so a missing expiry is always now plus a
            // positive ttl.
            if (expired == null) {
                expired = Clock.now() + ttl; // default to ttl in case of invalid expired value
            }

            if (numFailures == null) {
                numFailures = 0;
            }

            if (alarmType == null) {
                alarmType = 1;
            }

            // The descriptor builder may itself build null, which the check below covers together
            // with a missing builder.
            final MetricSession configDescriptor = metaDataDescriptor == null
                    ? null : metaDataDescriptor.build();
            final Set<MetricSession> metaDataDescriptorSet = metaDataDescriptors.build()
                    .descriptors;

            // Without a descriptor and without failures, the configuration is marked expired right
            // away, so getExpiryDelay and getNextDelay return 0. With failures, the computed
            // expiry is kept.
            if (configDescriptor == null && numFailures == 0) {
                expired = Clock.now();
            }

            return new InsightsConfiguration(
                    configDescriptor,
                    metaDataDescriptorSet,
                    endpointUrl,
                    sendInterval,
                    sendLimitBytes,
                    signals.build(),
                    collectionState,
                    ttl,
                    collectedSignalsTtl,
                    expired,
                    numFailures,
                    alarmType
            );
        }

        @NonNull
        InsightsConfigurationBuilder setAlarmType(@Nullable Integer alarmType) {
            this.alarmType = alarmType;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setSendLimitBytes(@Nullable Long sendLimitBytes) {
            this.sendLimitBytes = sendLimitBytes;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setTtl(@Nullable Long ttl) {
            this.ttl = ttl;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setCollectedSignalsTtl(
                @Nullable Long collectedSignalsTtl) {
            this.collectedSignalsTtl = collectedSignalsTtl;
            return this;
        }

        @NonNull
        InsightsConfigurationBuilder setExpired(@Nullable Long expired) {
            this.expired = expired;
            return this;
        }
    }

    /**
     * A helper class that holds the metadata descriptors
     */
    static class MetaDataDescriptorSet {

        /**
         * Unmodifiable view over the set passed to the constructor.
         */
        @NonNull
        final Set<MetricSession> descriptors;

        MetaDataDescriptorSet(@NonNull Set<MetricSession> descriptors) {
            this.descriptors = (Collections.unmodifiableSet(descriptors));
        }

        /**
         * Get min interval for all metric sessions stored in this set
         *
         * @return min delay in ms
         */
        long getMinInterval() {

            // An empty set returns Long.MAX_VALUE, which getNextDelay treats as no upload delay.
            long delay = Long.MAX_VALUE;

            for (MetricSession descriptor :
                    descriptors) {
                delay = Math.min(delay, descriptor.getRemainingTtl());
            }

            return delay;
        }

        /**
         * Saves this object to provided {@link android.content.SharedPreferences.Editor}
         * with the given prefix
         *
         * @param editor The {@link android.content.SharedPreferences.Editor} instance
         * @param prefix The prefix
         */
        void save(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {

            // The count is written under the bare prefix, in the layout the preferences builder
            // reads back: prefix for the count, then prefix.0 up to prefix.(count-1).
            editor.putInt(prefix, descriptors.size());

            for (int i = 0; i < descriptors.size(); i++) {
                for (MetricSession descriptor :
                        descriptors) {
                    descriptor.saveToPreferences(editor, prefix + "." + i);
                    i++;
                }
            }
        }

        @NonNull
        MetaDataDescriptorSetBuilder toBuilder() {
            return new MetaDataDescriptorSetBuilder(
                    descriptors
            );
        }

        static class MetaDataDescriptorSetBuilder {

            @Nullable
            private Set<MetricSession.MetricSessionBuilder> descriptors;

            MetaDataDescriptorSetBuilder(@NonNull SharedPreferences preferences,
                                         @NonNull String prefix) {

                // A missing count reads as 0 and yields an empty set.
                final int size = preferences.getInt(prefix, 0);
                descriptors = new HashSet<>(size);
                for (int i = 0; i < size; i++) {
                    descriptors.add(
                            new MetricSession.MetricSessionBuilder(preferences, prefix + "." + i)
                    );
                }
            }

            MetaDataDescriptorSetBuilder(@NonNull Set<MetricSession> descriptors) {

                // Stores a builder for each descriptor; build recreates the descriptors and
                // deduplicates them by id.
                this.descriptors = new HashSet<>(descriptors.size());
                for (MetricSession descriptor :
                        descriptors) {
                    this.descriptors.add(descriptor.toBuilder());
                }
            }

            MetaDataDescriptorSetBuilder() {
                /* empty on purpose, builds an empty set */
            }

            /**
             * Creates the set lazily, because the no-argument constructor leaves it null.
             */
            @NonNull
            MetaDataDescriptorSetBuilder add(@NonNull MetricSession.MetricSessionBuilder descriptor) {

                if (descriptors == null) {
                    descriptors = new HashSet<>(1);
                }

                descriptors.add(descriptor);

                return this;
            }

            @NonNull
            MetaDataDescriptorSet build() {

                MetaDataDescriptorSet set;

                // A builder that never received descriptors builds an empty set rather than
                // failing.
                if (descriptors == null) {
                    set = new MetaDataDescriptorSet(Collections.<MetricSession>emptySet());
                } else {

                    // keyed by id, so a later descriptor replaces an earlier one with the same id
                    final Map<String, MetricSession> cache = new HashMap<>(descriptors.size());
                    for (MetricSession.MetricSessionBuilder descriptorBuilder :
                            descriptors) {
                        // Descriptors whose builder returns null are skipped.
                        final MetricSession descriptor = descriptorBuilder.build();
                        if (descriptor != null) {
                            cache.put(descriptor.id, descriptor);
                        }
                    }

                    set = new MetaDataDescriptorSet(new HashSet<>(cache.values()));
                }

                return set;
            }
        }
    }

    /**
     * A helper class that keeps the signals mapped by their key
     */
    private static class SignalSet {

        @NonNull
        final Map<String, Metric> signals;

        /**
         * Keyed by signal key, so for duplicates the later signal in iteration order replaces the
         * earlier one; for example, two signals keyed "a" leave one entry.
         */
        SignalSet(@NonNull Collection<Metric> signals) {

            final Map<String, Metric> signalMap = new HashMap<>();
            for (Metric signal :
                    signals) {
                signalMap.put(signal.key, signal);
            }

            this.signals = Collections.unmodifiableMap(signalMap);
        }

        /**
         * Writes the current signals into the given JSON array
         *
         * @param array The JSON array
         * @return The JSON array
         */
        @NonNull
        private JSONArray writeTo(@NonNull JSONArray array) throws JSONException {

            // HashMap value order is unspecified, so the JSON array order can differ between calls
            // with the same signals.
            for (Metric signal :
                    signals.values()) {
                array.put(signal.toJson());
            }

            return array;
        }

        /**
         * Get current min delay to perform value rotation
         */
        long getMinRotationDelay() {

            // Disabled signals, signals without an interval and signals whose interval has already
            // elapsed are skipped. If none qualifies the result is Long.MAX_VALUE, and
            // getNextDelay then schedules no sampling.
            long min = Long.MAX_VALUE;
            for (Metric signal : signals.values()) {
                if (signal.isEnabled() &&
                        signal.interval != null &&
                        !signal.interval.isElapsed()) {
                    min = Math.min(min, signal.interval.getRemainingInterval());
                }
            }
            return min;
        }

        /**
         * Merges given signal list with existing ones
         * Incoming signals override state and interval of existing ones;
         * signals missing from the given list are dropped.
         *
         * @param updatedSignals Updated signals
         * @return A new {@link SignalSet} instance
         */
        @NonNull
        SignalSet merge(@NonNull List<Metric> updatedSignals) {

            // For example, existing {a, b} merged with incoming {b, c} gives b with its existing
            // fields plus the incoming state and interval, c as received, and a dropped.
            final Map<String, Metric> signalMap = new HashMap<>();

            for (Metric signal :
                    updatedSignals) {
                /* check if signal is already present */
                if (this.signals.containsKey(signal.key)) {
                    final Metric merged = this.signals
                            .get(signal.key)
                            .toBuilder()
                            .setState(signal.state)
                            .setInterval(signal.interval)
                            .build();
                    // A merged builder that returns null drops the signal altogether instead of
                    // keeping the old value.
                    if (merged != null) {
                        signalMap.put(
                                signal.key,
                                merged
                        );
                    }
                } else {
                    signalMap.put(
                            signal.key,
                            signal
                    );
                }
            }

            return new SignalSet(signalMap.values());
        }

        /**
         * Saves this object to provided {@link android.content.SharedPreferences.Editor}
         * with the given prefix
         *
         * @param editor The {@link android.content.SharedPreferences.Editor} instance
         * @param prefix The prefix
         */
        void save(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {

            // The count is written even for an empty set, so a count saved earlier under this
            // prefix is not loaded again.
            editor.putInt(prefix, signals.size());
            if (!signals.isEmpty()) {
                // Copying into a list gives stable positions 0..n-1 to match the count written
                // above.
                final List<Metric> signalList = new ArrayList<>(signals.values());
                for (int i = 0; i < signalList.size(); i++) {
                    signalList.get(i).saveToPreferences(editor, prefix + "." + i);
                }
            }
        }

        @NonNull
        SignalSetBuilder toBuilder() {
            return new SignalSetBuilder(
                    signals.values()
            );
        }

        @NonNull
        JSONArray toJsonArray() throws JSONException {
            return writeTo(new JSONArray());
        }

        static class SignalSetBuilder {

            @Nullable
            private List<Metric.MetricBuilder> metrics;

            /**
             * A missing count reads as 0 and gives an empty list.
             */
            SignalSetBuilder(@NonNull SharedPreferences preferences, @NonNull String prefix) {

                final int size = preferences.getInt(prefix, 0);
                metrics = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    metrics.add(new Metric.MetricBuilder(preferences, prefix + "." + i));
                }
            }

            SignalSetBuilder(@NonNull Collection<Metric> metrics) {

                this.metrics = new ArrayList<>(metrics.size());
                for (Metric metric :
                        metrics) {
                    this.metrics.add(metric.toBuilder());
                }
            }

            /**
             * A null or empty array leaves metrics null, which build turns into an empty list;
             * array entries that are not JSON objects are skipped.
             */
            SignalSetBuilder(@Nullable JSONArray metrics) {

                if (metrics != null && metrics.length() > 0) {
                    this.metrics = new ArrayList<>(metrics.length());
                    for (int i = 0; i < metrics.length(); i++) {
                        final JSONObject json = metrics.optJSONObject(i);
                        if (json != null) {
                            this.metrics.add(new Metric.MetricBuilder(json));
                        }
                    }
                }
            }

            SignalSetBuilder() {
                /* empty on purpose, builds an empty list */
            }

            @NonNull
            List<Metric> build() {

                List<Metric> list;

                // Signals whose builder returns null are left out of the list built below.
                if (metrics == null) {
                    list = Collections.emptyList();
                } else {
                    list = new ArrayList<>(metrics.size());
                    for (Metric.MetricBuilder metricBuilder : metrics) {
                        final Metric metric = metricBuilder.build();
                        if (metric != null) {
                            list.add(metric);
                        }
                    }
                }

                return list;
            }
        }
    }
}
