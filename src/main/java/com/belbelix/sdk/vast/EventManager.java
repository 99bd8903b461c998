package com.belbelix.sdk.vast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delivers events, by action, to the subscribers of that action on the main thread.
 */
public final class EventManager {

    private static final EventManager INSTANCE = new EventManager();

    /**
     * LinkedHashMap delivers events in subscription order. Each subscriber holds one entry,
     * compared by equals and hashCode.
     */
    @NonNull
    private final Map<EventSubscriber, Set<String>> subscribers = new LinkedHashMap<>();

    private EventManager() {
    }

    @NonNull
    public static EventManager getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribe(@NonNull final EventSubscriber subscriber,
            @NonNull final String... actions) {
        // Subscribing again replaces the subscriber's earlier actions instead of adding to them.
        // With no actions, it receives nothing.
        subscribers.put(subscriber, new HashSet<>(Arrays.asList(actions)));
    }

    public synchronized void unsubscribe(@Nullable final EventSubscriber subscriber) {
        if (subscriber != null) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * Posts the event to the main thread, where the subscribers of its action receive it.
     */
    public void send(@NonNull final Context context, @NonNull final Intent event) {
        // Safe to call from any thread. Subscribers are looked up only when the post runs, so
        // changes made before then count.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The lookup returns a copy, so onEvent may subscribe or unsubscribe without
                // breaking the loop. A subscriber removed during delivery still receives this
                // event.
                for (final EventSubscriber subscriber : subscribersOf(event.getAction())) {
                    subscriber.onEvent(event);
                }
            }
        });
    }

    @NonNull
    private synchronized List<EventSubscriber> subscribersOf(@Nullable final String action) {
        final List<EventSubscriber> result = new ArrayList<>();
        for (final Map.Entry<EventSubscriber, Set<String>> entry : subscribers.entrySet()) {
            if (entry.getValue().contains(action)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
