package com.belbelix.sdk.nativead;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract layer that performs algorithm of merging real and placed views. Manages selection desire between them
 * on the actual stage of getView() execution, but still controls visual integrity of this process
 * for some pair of original & placed views.
 */
public interface PlacementProvider {

    /**
     * @return the placed view for the position, or <code>null</code> to fall back to the wrapped adapter's view.
     */
    @Nullable
    View getPlacedView(int position, @Nullable View convertView, @Nullable ViewGroup parent);

    /**
     * Refers to {@link android.widget.Adapter#getCount()}, the only difference is that here may be applied a positions adjustment
     */
    int getAdjustedCount();

    /**
     * @param placedPosition absolute adjusted position, if we wish to get the standard
     *                       (before adjusting) adapter position, this is the only protected and sure ways
     */
    int getOriginalPosition(int placedPosition);

    /**
     * The number of extra view types added on top of the wrapped adapter's types.
     */
    int getPlacedViewTypeCount();

    /**
     * The result plus the wrapped type count, minus one, must stay below getViewTypeCount().
     */
    int getPlacedItemViewType(int position);

    /**
     * True marks a convertView as one created by this provider rather than by the wrapped adapter.
     */
    boolean isViewInstantiated(@Nullable View convertView);

    void registerPlacedDataSetObserver(@NonNull DataSetObserver observer);

    /*
     * Returns the item for a placed position.
     */
    @Nullable
    Object getPlacedItem(int position);

    long getPlacedItemId(int position);

    /**
     * Receives the wrapped adapter's count, or zero after invalidation.
     */
    void setOriginalCount(int originalCount);

    /**
     * Called for every view returned from a placed or original position, but not for the stub
     * view.
     */
    void onBindView(@NonNull View view, int viewPosition);

    boolean isPlacedPosition(int position);
}
