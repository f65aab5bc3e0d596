/*
 * Abstract base activity for a grid list whose rows can be swiped away after a yes/no dialog and,
 * if a subclass allows it, dragged. onCreate inflates the layout, calls setupContent, then wires
 * the RecyclerView with a fast scroller, a GenericAdapter, a GridLayoutManager and an
 * ItemTouchHelper. The adapter takes its item count and row binding from the subclass's abstract
 * methods. Confirmed swipes call removeItem and then refresh. Drags reach onItemMoved through the
 * adapter's onMove. recyclerView and layoutManager are still null while setupContent runs, so
 * subclasses must not call refresh, refreshItem or moveItem from it.
 */
package com.obdera.oruxmaps.actividades;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsIGN.R;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import unnamed.AlertBuilder;

public abstract class ActivityGenericList extends MiSherlockFragmentActivity {
    /**
     * Stays null if onCreate returns early, which is why onConfigurationChanged checks it.
     */
    public GridLayoutManager layoutManager;
    public RecyclerView recyclerView;

    public abstract int getDataCount();
    public abstract void bindItem(int i, View itemView, GenericViewHolder holder);
    public abstract void removeItem(int position);
    /**
     * Like refreshItem and moveItem, this needs recyclerView and its adapter, which exist only
     * after onCreate has passed setRecyclerView's setup steps.
     */
    public void refresh(){
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    public void refreshItem(int position){
        recyclerView.getAdapter().notifyItemChanged(position);
    }
    public void moveItem(int a, int b){
        recyclerView.getAdapter().notifyItemMoved(a, b);
    }
    public abstract int getItemLayoutId();
    public abstract String getActionBarTitle();
    public abstract void setupContent(Bundle icicle);

    /**
     * Returning false for a position makes a swipe only rebind that row through notifyItemChanged,
     * so the row slides back and removeItem is never called for it.
     */
    public boolean needsConfirmation(int position) {
        return true;
    }
    /**
     * Read once when the touch callback is built and again in onSwiped; 0 disables swiping.
     */
    public int getSwipeFlags(){
        return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }
    /**
     * The default 0 disables dragging, and onMove then returns false.
     */
    public int getDragFlags(){
        return 0;
    }
    public String getDeleteMessage() {
        return getString(R.string.confirma_borrado);
    }

    public GenericViewHolder createViewHolder(ViewGroup parent) {
        return new GenericViewHolder(getLayoutInflater().inflate(getItemLayoutId(), parent, false));
    }

    /**
     * Used only when the layout manager is first built; onConfigurationChanged resets the span
     * count from the resource itself.
     */
    public int getColumnCount(){
        return getResources().getInteger(R.integer.grid_column_count);
    }
    public int getLayoutResId(){
        return R.layout.generic_list2;
    }

    public String getDeleteLabel() {
        return getString(R.string.delete);
    }

    /**
     * Hook for every raw touch on the list, called by handleTouch; the event is never consumed
     * here.
     */
    public void onItemTouch(View view, MotionEvent motionEvent) {}

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutManager != null) {
            layoutManager.setSpanCount(getResources().getInteger(R.integer.grid_column_count));
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Returning here leaves recyclerView and layoutManager null.
        if (finishIfAppNotStarted()) return;

        setContentView(getLayoutResId());
        setActionBar(getActionBarTitle());
        // Runs before recyclerView is looked up.
        setupContent(icicle);
        recyclerView = findViewById(android.R.id.list);

        new FastScrollerBuilder(recyclerView).useMd2Style().build();

        GenericAdapter adapter = new GenericAdapter();
        recyclerView.setAdapter(adapter);
        layoutManager = new GridLayoutManager(this, getColumnCount());
        recyclerView.setLayoutManager(layoutManager);
        // The drag and swipe flags are captured once here; changing what the getters return later
        // does not change which gestures the helper detects.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(getDragFlags(), getSwipeFlags()) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Casts the adapter to OnItemMoveListener, which holds for the GenericAdapter set
                // above, and passes both binding positions.
                if (getDragFlags() != 0){
                    ((OnItemMoveListener)ActivityGenericList.this.recyclerView.getAdapter()).onMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Captured now because the dialog lambdas run later and need the same row.
                final int position = viewHolder.getBindingAdapterPosition();
                if (getSwipeFlags() != 0 && needsConfirmation(position)){
                    // The dialog is not cancelable, so the user must pick one button: No restores
                    // the row and Yes removes it.
                    new AlertBuilder(viewHolder.itemView.getContext(), 3)
                            .setTitle(getDeleteLabel())
                            .setMessage(getDeleteMessage())
                            .setCancelableOption(false)
                            .setNegativeButton(getString(R.string.no), dialog -> {
                                dialog.dismiss();
                                // Rebinding the swiped view brings it back into place, since the
                                // swipe left it off-screen.
                                recyclerView.getAdapter().notifyItemChanged(position);
                            })
                            .setPositiveButton(getString(R.string.yes), dialog -> {
                                dialog.dismiss();
                                // removeItem is expected to update the data, then refresh redraws
                                // the whole list, so getDataCount must already reflect the
                                // removal.
                                removeItem(position);
                                refresh();
                            }).show();
                } else {
                    recyclerView.getAdapter().notifyItemChanged(position);
                }
            }
        };
        ItemTouchHelper ith = new ItemTouchHelper(callback);
        ith.attachToRecyclerView(recyclerView);

        // handleTouch always returns false, so the scrolling, swipe and drag handlers still
        // receive every event.
        recyclerView.setOnTouchListener((view, motionEvent) -> handleTouch(view, motionEvent));
        recyclerView.setVisibility(View.VISIBLE);

        // First full bind after the adapter and layout manager are attached.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Items other than Home are not handled here, so other handlers can still process them.
        return false;
    }

    /**
     * final, so subclasses observe touches only through onItemTouch and cannot consume them.
     */
    public final boolean handleTouch(View view, MotionEvent motionEvent){
        onItemTouch(view, motionEvent);
        return false;
    }

    /**
     * Called only for drags made while the grid has a single column; see GenericAdapter.onMove.
     */
    public void onItemMoved(int oldPos, int newPos) {}

    public static class GenericViewHolder extends RecyclerView.ViewHolder {
        public GenericViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class GenericAdapter extends RecyclerView.Adapter<GenericViewHolder> implements OnItemMoveListener {
        @Override
        public void onMove(int a, int b) {
            // onItemMoved is reached only when layoutManager.getSpanCount() is at most 1. Otherwise setSpanCount(1) is
            // called and this move is not passed on.
            if (layoutManager.getSpanCount() > 1){
                layoutManager.setSpanCount(1);
            } else {
                onItemMoved(a, b);
            }

        }

        /**
         * Every bind is delegated to the subclass with the adapter position, the row view and its
         * holder.
         */
        public void bindHolder(GenericViewHolder holder, int position){
            bindItem(position, holder.itemView, holder);
        }

        @NonNull
        @Override
        public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return ActivityGenericList.this.createViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return getDataCount();
        }
    }

    /**
     * Lets the touch callback report a drag from one adapter position to another without knowing
     * the concrete adapter.
     */
    public interface OnItemMoveListener {
        void onMove(int a, int b);
    }
}
