package com.belbelix.sdk.vast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Receives the loaded and error events of one media url.
 */
public class VastMediaLoadingEventSubscriber implements EventSubscriber {

    private static final String ACTION_LOADED = "com.belbelix.sdk.vast.MEDIA_LOADED";
    private static final String ACTION_ERROR = "com.belbelix.sdk.vast.MEDIA_ERROR";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_REASON = "reason";

    /**
     * Called on the main thread, from onEvent.
     */
    public interface Listener {

        void onLoaded(@NonNull String url, @NonNull String path);

        void onError(@NonNull String url, @Nullable String reason);
    }

    @NonNull
    private final String url;

    @Nullable
    private Listener listener;

    /**
     * Must be subscribed to EventManager with getEventActions to receive anything.
     */
    public VastMediaLoadingEventSubscriber(@NonNull final String url) {
        this.url = url;
    }

    public void setListener(@Nullable final Listener listener) {
        this.listener = listener;
    }

    @NonNull
    public static String[] getEventActions() {
        // A new array on each call, so callers cannot alter the actions seen by others.
        return new String[]{ACTION_LOADED, ACTION_ERROR};
    }

    public static void sendLoaded(@NonNull final Context context, @NonNull final String url,
            @NonNull final String path) {
        EventManager.getInstance().send(context,
                new Intent(ACTION_LOADED).putExtra(EXTRA_URL, url).putExtra(EXTRA_PATH, path));
    }

    public static void sendError(@NonNull final Context context, @NonNull final String url,
            @Nullable final String reason) {
        EventManager.getInstance().send(context,
                new Intent(ACTION_ERROR).putExtra(EXTRA_URL, url).putExtra(EXTRA_REASON, reason));
    }

    @Override
    public void onEvent(@NonNull final Intent event) {
        // Every subscriber receives the events of all urls, so each keeps only its own. With no
        // listener, the event is dropped, not kept for later.
        if (listener == null || !url.equals(event.getStringExtra(EXTRA_URL))) {
            return;
        }
        if (ACTION_LOADED.equals(event.getAction())) {
            listener.onLoaded(url, event.getStringExtra(EXTRA_PATH));
        } else if (ACTION_ERROR.equals(event.getAction())) {
            listener.onError(url, event.getStringExtra(EXTRA_REASON));
        }
    }
}
