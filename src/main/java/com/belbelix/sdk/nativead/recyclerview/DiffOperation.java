/*
 * Describes one change notification that is computed ahead of time and later replayed against a
 * RecyclerView adapter on the UI thread. Each subclass holds a single position, in the coordinates
 * of the adapter it is applied to, and maps it to one notify call.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;

abstract class DiffOperation {

    /**
     * Must run on the main thread because it fires RecyclerView change notifications.
     */
    @UiThread
    abstract void applyTo(@NonNull final RecyclerView.Adapter adapter);

    static class RemoveOperation extends DiffOperation {

        final int position;

        RemoveOperation(final int position) {
            this.position = position;
        }

        @Override
        @UiThread
        void applyTo(@NonNull final RecyclerView.Adapter adapter) {
            adapter.notifyItemRemoved(position);
        }
    }

    static class InsertOperation extends DiffOperation {

        final int position;

        InsertOperation(final int position) {
            this.position = position;
        }

        @Override
        @UiThread
        void applyTo(@NonNull final RecyclerView.Adapter adapter) {
            // For example, position 3 notifies a single insertion at 3, while position 0 redraws
            // the whole list.
            if (position > 0) { // an insertion at the first position falls back to a full refresh
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
