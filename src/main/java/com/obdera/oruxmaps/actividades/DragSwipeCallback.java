/*
 * Links ItemTouchHelper gestures to ActivityCaches.CacheAdapter: a drag calls onItemMove with the
 * two current positions, and a swipe opens the adapter's delete confirmation.
 */
package com.obdera.oruxmaps.actividades;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final ActivityCaches.CacheAdapter adapter;
    private final ActivityCaches activity;

    public  DragSwipeCallback(ActivityCaches activity, int dragDirs, int swipeDirs, ActivityCaches.CacheAdapter adapter) {
        super(dragDirs, swipeDirs);
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder, @NonNull final RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Always reports the move as done, even when onItemMove only switched to one column.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
        // The swiped row stays until the dialog is answered.
        adapter.showDeleteDialog(viewHolder, direction);
    }
}
