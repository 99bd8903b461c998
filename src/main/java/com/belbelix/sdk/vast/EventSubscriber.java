package com.belbelix.sdk.vast;

import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Receives the events of the actions it was subscribed to in {@link EventManager}.
 */
public interface EventSubscriber {

    /**
     * Called on the main thread.
     */
    void onEvent(@NonNull Intent event);
}
