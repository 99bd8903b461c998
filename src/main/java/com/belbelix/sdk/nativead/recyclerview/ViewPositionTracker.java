package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Printer;

/**
 * Follows the first and last adapter positions shown by the RecyclerView and reports each new
 * range.
 */
final class ViewPositionTracker extends RecyclerView.OnScrollListener {

    interface ViewPositionListener {
        void onVisibleRangeChanged(@NonNull VisibleRange range);
    }

    @NonNull
    private final ViewPositionListener listener;

    /**
     * An empty range, end before start, so the first scroll with children is reported.
     */
    @NonNull
    private VisibleRange visibleRange = new VisibleRange(0, -1);

    private boolean newPosition;

    ViewPositionTracker(@NonNull final ViewPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
        final int childCount = recyclerView.getChildCount();
        // With no children the last range stays.
        if (childCount == 0) {
            return;
        }
        // Both ends are inclusive adapter positions of the first and last child. Either can be
        // RecyclerView.NO_POSITION (-1) for a child not bound to the adapter.
        final int start = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        final int end = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(childCount - 1));
        // Only a change is reported; scrolling within the same rows does nothing.
        if (start != visibleRange.start || end != visibleRange.end) {
            visibleRange = new VisibleRange(start, end);
            // Set before the listener runs, so hasNewPosition() is already true inside the
            // callback.
            newPosition = true;
            listener.onVisibleRangeChanged(visibleRange);
        }
    }

    @NonNull
    VisibleRange getVisibleRange() {
        return visibleRange;
    }

    /**
     * True once for each new range: the caller places the ads in it next.
     */
    boolean hasNewPosition() {
        // Reads and clears the flag, so each range is handled once.
        final boolean result = newPosition;
        newPosition = false;
        return result;
    }

    void dump(@NonNull final Printer pw, @NonNull final String prefix) {
        pw.println(prefix + "ViewPositionTracker " + visibleRange);
    }
}
