package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.belbelix.sdk.logger.Logger;

/**
 * Most common class for placementProvider implementation. Promises that each returned view will be for exactly corresponding wrapped adapter
 * view as is (if the last one is not empty, otherwise some stub view will be returned). This one just glues all the methods and does
 * {@link #getView(int, View, ViewGroup)} logic to determine what view should be returned.
 */
public abstract class PlacedAdapter extends BaseAdapter implements PlacementProvider {

    @NonNull
    private final Adapter wrappedAdapter;

    @Nullable
    private View stubView;

    /**
     * Method is developed for implementing different placementProvider algorithms, so here goes just some base code that should be applied to all
     * the children implementations.
     *
     * @param wrappedAdapter wrapped adapter, may be still empty.
     */
    @UiThread
    public PlacedAdapter(@NonNull final BaseAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    /**
     * Subclasses must call this after they are set up, since it calls setOriginalCount and
     * registerPlacedDataSetObserver on them.
     */
    @CallSuper
    protected void registerObservers() {
        // refer to getCount() real underlying adapter data
        wrappedAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                setOriginalCount(wrappedAdapter.getCount());
                PlacedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                // An invalidated wrapped adapter counts as zero original items until it changes
                // again.
                setOriginalCount(0);
                PlacedAdapter.this.notifyDataSetInvalidated();
            }
        });

        // set the initial count, then follow changes of the placed data
        setOriginalCount(wrappedAdapter.getCount());
        registerPlacedDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                PlacedAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return getAdjustedCount();
    }

    @Override
    public boolean isEmpty() {
        // Empty follows the wrapped data only: placed items alone never make this adapter
        // non-empty.
        return wrappedAdapter.isEmpty();
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return isPlacedPosition(position)
               ? getPlacedItem(position)
               : wrappedAdapter.getItem(getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isPlacedPosition(position)
               ? getPlacedItemId(position)
               : wrappedAdapter.getItemId(getOriginalPosition(position));
    }

    @Nullable
    @Override
    @UiThread
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A convertView is handed only to the side that owns it: instantiated views go to the
        // placement provider, other views to the wrapped adapter.
        final boolean viewInstantiated = isViewInstantiated(convertView);
        // assume we are going to show placedPosition view
        View view = getPlacedView(position, viewInstantiated ? convertView : null, parent);
        if (view == null) {
            // now assume we are going to show originalPosition view
            view = getOriginalView(position, viewInstantiated ? null : convertView, parent);
        }

        if (view != null) {
            onBindView(view, position);
        } else {
            // When neither side yields a view, one transparent stub view is returned, so the list
            // never receives null.
            view = getStubView(parent.getContext());
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Placed view types are numbered after the wrapped types. For example, with 3 wrapped
        // types, placed type 1 becomes 3; this relies on placed types starting at 1.
        return isPlacedPosition(position)
               ? getPlacedItemViewType(position) + wrappedAdapter.getViewTypeCount() - 1
               : wrappedAdapter.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return getPlacedViewTypeCount() + wrappedAdapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // get underlying adapter signal
        return wrappedAdapter instanceof ListAdapter && ((ListAdapter) wrappedAdapter).areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return isPlacedPosition(position)
               || (wrappedAdapter instanceof ListAdapter && ((ListAdapter) wrappedAdapter).isEnabled(getOriginalPosition(position)));
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Nullable
    @UiThread
    @VisibleForTesting
    View getOriginalView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        int originalPosition = getOriginalPosition(position);
        int count = wrappedAdapter.getCount();
        // If the wrapped data shrank without notifying, the position can overrun it; null then
        // makes getView fall back to the stub view.
        if (originalPosition >= count) {
            Logger.error(
                    "Adapter content has unsynchronized updates: unable to clarify original view to return for position = "
                    + originalPosition
                    + ", with total adapter content size = " + count);
            return null;
        } else {
            return wrappedAdapter.getView(originalPosition, convertView, parent);
        }
    }

    @NonNull
    @UiThread
    @VisibleForTesting
    View getStubView(@NonNull Context context) {
        // Created once and then reused for every unresolved position while it is not shown; a
        // stub already in the list gets a new one in its place.
        return stubView != null && stubView.getParent() == null ? stubView : (stubView = createStubView(context));
    }

    @NonNull
    @VisibleForTesting
    static View createStubView(@NonNull Context context) {
        final View stubView = new View(context);
        stubView.setBackgroundResource(android.R.color.transparent);
        return stubView;
    }
}
