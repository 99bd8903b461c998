package com.belbelix.sdk.vast.widget.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belbelix.sdk.vast.util.VASTLog;

import java.lang.ref.WeakReference;

/**
 * Helper listener that given a View and visibility checker notifies it's
 * state changes
 */
public class ViewVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    @Nullable
    @VisibleForTesting
    WeakReference<ViewTreeObserver> viewTreeObserverRef;
    @NonNull
    private final Handler handler;
    @NonNull
    private final View view;
    @NonNull
    private final VisibilityCheckTask checkTask;
    private final VisibilityChecker checker;

    private boolean drawScheduled;
    @Nullable
    private ViewVisibilityTracker.VisibilityListener listener;
    @Nullable
    private Boolean lastVisible;

    /**
     * Listener notified when the visibility of the view tracked by
     * {@link ViewVisibilityTracker} changes
     */
    public interface VisibilityListener {

        /**
         * Called when the view tracked by {@link ViewVisibilityTracker} changed its visibility
         *
         * @param visible {@code Boolean} parameter with the updated visibility
         */
        void onVisibilityChanged(@NonNull View view, boolean visible);
    }

    public ViewVisibilityTracker(@NonNull View view) {
        // By default, the whole view must be visible.
        this(view, 100);
    }

    public ViewVisibilityTracker(@NonNull View view, int minPercent) {
        this(view, new ViewAreaChecker(minPercent), new Handler(Looper.getMainLooper()));
    }

    public ViewVisibilityTracker(@NonNull View view, @NonNull VisibilityChecker checker) {
        this(view, checker, new Handler(Looper.getMainLooper()));
    }

    @VisibleForTesting
    ViewVisibilityTracker(@NonNull View view, @NonNull VisibilityChecker checker, @NonNull Handler handler) {
        this.handler = handler;

        this.view = view;
        this.checker = checker;

        checkTask = new VisibilityCheckTask();

        registerObserver(view);
    }

    /**
     * Attempts to extract the "content" View of provided View.
     */
    @Nullable
    private static View findRootContentView(@NonNull final View view) {
        final Context context = view.getContext();
        if (context instanceof Activity) {
            // Activity context
            return ((Activity) context).getWindow().getDecorView();
        } else {
            // Not Activity context (might be a popup)
            final View rootView = view.getRootView();
            if (rootView != null) {
                final View contentView = rootView.findViewById(android.R.id.content);
                // fall back to the root view when no "content" view is found
                return contentView == null ? rootView : contentView;
            }
        }

        return null;
    }

    /**
     * Runs {@link VisibilityCheckTask} after a 200 ms delay.
     */
    private void scheduleCheck() {
        // Coalesces many pre-draw callbacks into at most one pending check every 200 ms.
        if (!drawScheduled) {
            drawScheduled = true;
            handler.postDelayed(checkTask, 200);
        }
    }

    /**
     * Sets {@link ViewVisibilityTracker} as OnPreDrawListener of the view's ViewTreeObserver
     *
     * @param view that the observer will watch for it's draw
     */
    private void registerObserver(@NonNull View view) {
        // The listener is attached to the root content view's observer rather than the view's own,
        // so draws anywhere in the window trigger checks.
        final View rootView = findRootContentView(view);
        if (rootView == null) {
            VASTLog.e("Can't add OnPreDrawListener for a view without root");
            return;
        }

        final ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();

        @Nullable
        final ViewTreeObserver oldTreeObserver;
        if (viewTreeObserverRef == null) {
            oldTreeObserver = null;
        } else {
            oldTreeObserver = viewTreeObserverRef.get();
        }
        if (!viewTreeObserver.isAlive() && oldTreeObserver == null) {
            VASTLog.e("Can't add OnPreDrawListener for a view without alive ViewTreeObserver");
            return;
        }

        // Adds the listener only when the observer has changed, so repeated registration does not
        // add it twice.
        if (!viewTreeObserver.equals(oldTreeObserver)) {
            viewTreeObserver.addOnPreDrawListener(this);
            // store weak reference to the ViewTreeObserver
            viewTreeObserverRef = new WeakReference<>(viewTreeObserver);
        }

        scheduleCheck();
    }

    public void unregister() {
        // unregister from OnPreDrawListener
        if (viewTreeObserverRef != null) {
            ViewTreeObserver viewTreeObserver = viewTreeObserverRef.get();
            final View rootView = findRootContentView(view);
            // An observer taken before the window attached is merged into the window's one and dies
            if (viewTreeObserver != null && !viewTreeObserver.isAlive() && rootView != null) {
                viewTreeObserver = rootView.getViewTreeObserver();
            }
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnPreDrawListener(this);
            }
            viewTreeObserverRef.clear();
        }
        // remove any pending checks
        drawScheduled = false;
        // This clears only messages with code 0; the Runnable posted by scheduleCheck is not
        // targeted by this call.
        handler.removeMessages(0);
        // remove listener
        this.listener = null;
    }

    public void setListener(@Nullable VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Schedules a visibility check before each draw
     *
     * @return {@code true} if the draw should proceed, {@code false} if it should be cancelled
     */
    @Override
    public boolean onPreDraw() {
        // Never cancels the draw; the callback is used only as a signal to check visibility.
        scheduleCheck();
        // let the draw to continue
        return true;
    }

    /**
     * Check visibility for the associated {@link #view}, and if it has changed since last check,
     * notified listener's {@link ViewVisibilityTracker.VisibilityListener#onVisibilityChanged(View, boolean)}
     */
    @VisibleForTesting
    class VisibilityCheckTask implements Runnable {

        @Override
        public void run() {
            drawScheduled = false;
            boolean visible = checker.isVisible(view);

            // The first check always notifies the listener, and later checks notify it only when
            // visibility flips.
            if (lastVisible == null || lastVisible != visible) {
                lastVisible = visible;
                if (listener != null) {
                    listener.onVisibilityChanged(view, lastVisible);
                }
            }
        }
    }
}
