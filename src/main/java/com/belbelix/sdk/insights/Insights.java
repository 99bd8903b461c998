package com.belbelix.sdk.insights;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * A singleton facade that records application lifecycle and screen state events
 * into an event store built from the current settings.
 */
public final class Insights {

    @NonNull
    @VisibleForTesting
    final ComponentHolder components;


    private Insights() {
        components = new ComponentHolder();
    }

    /**
     * Schedules the next refresh 20 seconds from now, if a scheduler is available.
     */
    public static void schedule(@NonNull Context context) {
        // The literal 20 here and the 20000 ms offset below describe the same delay; change them
        // together or the log will disagree with the alarm.
        Logger.internal("Insights | Refresh[Ad]: " + DateUtils.formatElapsedTime(20));
        // A null scheduler means nothing is scheduled and no configuration is loaded.
        AlarmScheduler scheduler = AlarmScheduler.create(context);
        if(scheduler != null) {
            InsightsConfiguration configuration = ConfigurationStore.load(context);
            // The trigger time is absolute, taken from Clock rather than the system clock, so
            // tests that control Clock control the alarm time.
            scheduler.schedule(Clock.now() + 20000, configuration.getAlarmType());
        }
    }

    /**
     * @return singleton instance of {@link Insights}
     */
    @NonNull
    public static Insights instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts the event store bound to the application context.
     */
    public void execute(@NonNull Context context) {
        // The application context is used so the cached event store never holds an activity alive.
        components.getEventStore(context.getApplicationContext()).start();
    }

    /**
     * Runs the event store with the given completion callback.
     * @param context any context; its application context is used
     * @param requestId id handed back to the callback
     */
    public void execute(@NonNull Context context, int requestId, @Nullable CompletionCallback callback) {
        components.getEventStore(context.getApplicationContext()).loadWithCallback(requestId, callback);
    }

    /**
     * @param activity the activity being paused
     */
    public void onActivityPaused(@NonNull Activity activity) {
        // Every lifecycle entry point goes through the holder, so the tracker and its event store
        // are created on first use.
        components.getLifecycleHandler(activity.getApplicationContext()).onActivityPaused(activity);
    }

    /**
     * @param activity currently active activity
     */
    public void onActivityResumed(@NonNull Activity activity) {
        components.getLifecycleHandler(activity.getApplicationContext()).onActivityResumed(activity);
    }

    /**
     * @param application our {@link Application} object
     */
    public void onApplicationCreated(@NonNull Application application) {
        components.getLifecycleHandler(application.getApplicationContext()).onApplicationCreated(application);
    }

    /**
     * Sets the specified {@link ConfigModifier}.
     * @param configModifier the config modifier to set
     */
    public void setConfig(@NonNull ConfigModifier<InsightsSettings.InsightsSettingsBuilder> configModifier) {
        // A modifier that yields settings equal to the current ones leaves the existing event
        // store and tracker in place.
        components.updateConfig(configModifier);
    }

    /**
     * Sets connection timeout for communicating with the Insights endpoint
     *
     * @param timeoutMillis the timeout value
     */
    public void setConnectionTimeout(@Nullable final Integer timeoutMillis) {
        // Each setter starts from the current settings, so options set earlier are kept.
        setConfig(new Insights.ConfigModifier<InsightsSettings.InsightsSettingsBuilder>() {
            @Override
            public InsightsSettings.InsightsSettingsBuilder modify(@NonNull InsightsSettings.InsightsSettingsBuilder builder) {
                return builder.setTimeoutMillis(timeoutMillis);
            }
        });
    }

    /**
     * Overrides the default Insights endpoint
     * @param endpointUrl the Insights endpoint
     */
    public void setInsightsEndpoint(@Nullable final String endpointUrl) {
        setConfig(new Insights.ConfigModifier<InsightsSettings.InsightsSettingsBuilder>() {
            @Override
            public InsightsSettings.InsightsSettingsBuilder modify(@NonNull InsightsSettings.InsightsSettingsBuilder builder) {
                return builder.setEndpointUrl(endpointUrl);
            }
        });
    }

    /**
     * Sets the source directory
     * @param cacheDirectory directory in local FileSystem
     */
    public void setSource(@Nullable final File cacheDirectory) {
        setConfig(new Insights.ConfigModifier<InsightsSettings.InsightsSettingsBuilder>() {
            @Override
            public InsightsSettings.InsightsSettingsBuilder modify(@NonNull InsightsSettings.InsightsSettingsBuilder builder) {
                return builder.setCacheDirectory(cacheDirectory);
            }
        });
    }

    /**
     * @param name name of the executing thread
     */
    public void setThreadName(@Nullable final String name) {
        setConfig(new Insights.ConfigModifier<InsightsSettings.InsightsSettingsBuilder>() {
            @Override
            public InsightsSettings.InsightsSettingsBuilder modify(@NonNull InsightsSettings.InsightsSettingsBuilder builder) {
                return builder.setName(name);
            }
        });
    }

    /**
     * Lazily initialized holder of the singleton instance.
     */
    @VisibleForTesting
    static final class SingletonHolder {
        @NonNull
        static final Insights INSTANCE = new Insights();
    }

    /**
     * Completion callback for an execution
     */
    interface CompletionCallback {

        void onCompleted(int requestId);
    }

    /**
     * Lifecycle hooks that do nothing by default.
     */
    private static class LifecycleHandler {
        /**
         * The base handler ignores every event; only LifecycleTracker records anything.
         */
        void onActivityResumed(@NonNull Activity activity) {}

        void onApplicationCreated(@NonNull Application application) { }

        void onActivityPaused(@NonNull Activity activity) { }
    }

    /**
     * Records activity resume/pause and screen on/off events, using
     * {@link Application.ActivityLifecycleCallbacks} when they are available.
     */
    @VisibleForTesting
    static final class LifecycleTracker extends LifecycleHandler {

        @Nullable
        private LifecycleCallbacks activityCallbacks;
        @Nullable
        private ScreenReceiver screenReceiver;
        @NonNull
        private final ComponentHolder components;
        @NonNull
        private final Context context;

        /**
         * Creates a tracker using the event store of the specified holder as the underlying
         * storage.
         *
         * @param components a non-null holder of the event store
         * @param context general-purpose context
         */
        @VisibleForTesting
        LifecycleTracker(@NonNull ComponentHolder components, @NonNull Context context) {
            this.components = components;
            this.context = context;
        }

        /**
         * Records an event with the given key in the underlying store.
         *
         * @param eventKey the key to record
         */
        private void recordEvent(@NonNull String eventKey) {
            Signal signal = new Signal.SignalBuilder()
                    .setKey(eventKey)
                    .setValue(true)
                    .setDatetime(new Date())
                    .build();
            // The builder may return null, in which case the event is dropped rather than loaded.
            if (signal != null) {
                components.getEventStore(context).load(signal);
            }
        }

        /**
         * Registers a new activity lifecycle callback to this tracker. This
         * should be called at the initialization of the parent application.
         *
         * @param application the parent application
         */
        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void registerLifecycleCallbacks(@NonNull Application application) {
            Logger.internal("Insights | Activity lifecycle callbacks registered");
            // Registering the same callbacks object twice would deliver each event twice, so an
            // existing one is removed before it is added again.
            if (activityCallbacks == null) {
                activityCallbacks = new LifecycleCallbacks();
            } else {
                application.unregisterActivityLifecycleCallbacks(activityCallbacks);
            }
            application.registerActivityLifecycleCallbacks(activityCallbacks);
        }

        /**
         * Registers a {@link ScreenReceiver} for the specified activity.
         *
         * @param activity a non-null activity
         */
        private void registerScreenReceiver(@NonNull Activity activity) {
            // Only one receiver is kept; a resume for a second activity while one is registered
            // records the event but registers nothing new.
            if (screenReceiver == null) {
                screenReceiver = createScreenReceiver(activity);
            }
            // The event is recorded on every resume, whether or not a new receiver was registered.
            recordEvent("68C60C9D9DF61B17438427D45879201A");
        }

        /**
         * Unregister the existing {@link ScreenReceiver} from the specified activity.
         *
         * @param activity a non-null activity
         */
        private void unregisterScreenReceiver(@NonNull Activity activity) {
            // Only the activity that registered the receiver may unregister it; pausing any other
            // activity leaves the receiver in place.
            if (screenReceiver != null && screenReceiver.activityRef.get() == activity) {
                activity.unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
            // The pause event is recorded even when no receiver was removed.
            recordEvent("EF0F9CF00816F57521371D517C73FE06");
        }

        @NonNull
        private ScreenReceiver createScreenReceiver(@NonNull Activity activity) {
            ScreenReceiver receiver = new ScreenReceiver(activity);
            // The receiver is registered on the activity, so it must be unregistered from that
            // same activity, which the reference check on pause ensures.
            activity.registerReceiver(receiver, receiver.createIntentFilter());
            return receiver;
        }

        @Override
        void onActivityResumed(@NonNull Activity activity) {
            // Once lifecycle callbacks exist they deliver resume events themselves, so the manual
            // hook is skipped to avoid recording each resume twice.
            if (activityCallbacks == null) {
                Logger.internal("Insights | Activity resumed");
                registerScreenReceiver(activity);
            }
        }

        @Override
        void onApplicationCreated(@NonNull Application application) {
            Logger.internal("Insights | Application created");
            // ActivityLifecycleCallbacks needs API 14; on older devices activityCallbacks stays
            // null and the manual resume and pause hooks do the work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                registerLifecycleCallbacks(application);
            }
        }

        @Override
        void onActivityPaused(@NonNull Activity activity) {
            // Skipped for the same reason as the resume hook when callbacks are registered.
            if (activityCallbacks == null) {
                Logger.internal("Insights | Activity paused");
                unregisterScreenReceiver(activity);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Logger.internal("Insights | Callbacks | Activity paused");
                unregisterScreenReceiver(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Logger.internal("Insights | Callbacks | Activity resumed");
                registerScreenReceiver(activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {}

            @Override
            public void onActivityStarted(@NonNull Activity activity) {}

            @Override
            public void onActivityStopped(@NonNull Activity activity) {}

        }

        private class ScreenReceiver extends BroadcastReceiver {

            @NonNull
            private final WeakReference<Activity> activityRef;

            public ScreenReceiver(@NonNull Activity activity) {
                // A weak reference keeps the receiver from holding the activity alive; it is only
                // compared by identity on pause.
                activityRef = new WeakReference<>(activity);
            }

            @NonNull
            public IntentFilter createIntentFilter() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                return filter;
            }

            @Override
            public void onReceive(@NonNull Context context, @Nullable Intent intent) {
                // Intents other than screen on or off, and null intents, are ignored.
                if (intent != null) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        recordEvent("DACFABB058CE510C434166803D12C1A9");
                    } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        recordEvent("DE982A27A86C400C078E2D7B2C98B606");
                    }
                }
            }
        }
    }

    /**
     * Convenience object to store the modules to be used by facade methods.
     * Takes care of instantiation and passing of proper dependencies.
     */
    @VisibleForTesting
    static final class ComponentHolder {
        @NonNull
        private InsightsSettings config;
        @Nullable
        @VisibleForTesting
        RequestQueue eventStore;
        @Nullable
        private LifecycleHandler lifecycleHandler;

        private ComponentHolder() {
            // Starts from default settings so the event store can be built before any setter is
            // called.
            config = new InsightsSettings.InsightsSettingsBuilder().build();
        }

        /**
         * Returns the {@link RequestQueue} that stores all generated events.
         * If no store exists, it is created from the current settings.
         *
         * @param context general-purpose context
         * @return cached or new event store
         */
        @NonNull
        private RequestQueue getEventStore(@NonNull Context context) {
            if (eventStore == null) {
                // The store captures the settings in effect at creation; later settings take
                // effect only after updateConfig clears it.
                eventStore = new RequestQueue.RequestQueueBuilder()
                        .setSettings(config)
                        .build(context);
            }

            return eventStore;
        }

        /**
         * Returns the {@link LifecycleHandler}. If none exists, a tracker is
         * created on top of the event store.
         *
         * @param context general-purpose context
         * @return cached or new LifecycleHandler
         */
        @NonNull
        private LifecycleHandler getLifecycleHandler(@NonNull Context context) {
            if (lifecycleHandler == null) {
                // The tracker asks the holder for the event store on each event, so it always
                // writes to the one built from the current settings.
                lifecycleHandler = new LifecycleTracker(this, context);
            }
            return lifecycleHandler;
        }

        /**
         * Builds new settings and, if they differ from the current ones,
         * replaces them and resets the modules.
         *
         * @param modifier configuration modifier
         */
        public void updateConfig(@NonNull ConfigModifier<InsightsSettings.InsightsSettingsBuilder> modifier) {
            InsightsSettings.InsightsSettingsBuilder builder = new InsightsSettings.InsightsSettingsBuilder()
                    .setName(config.name)
                    .setEndpointUrl(config.endpointUrl)
                    .setTimeoutMillis(config.timeoutMillis)
                    .setCacheDirectory(config.cacheDirectory);
            // The modifier receives a builder seeded from the current config.
            InsightsSettings newConfig = modifier.modify(builder).build();

            //compare with the current configuration
            if (!config.equals(newConfig)) {
                config = newConfig;
                // The store is dropped so it is rebuilt from the new settings on next use; the
                // tracker stays registered and writes to the rebuilt store.
                eventStore = null;
            }
        }
    }

    public interface ConfigModifier<T> {
        /**
         * @param builder builder to modify
         * @return modified builder
         */
        T modify(@NonNull T builder);
    }
}
