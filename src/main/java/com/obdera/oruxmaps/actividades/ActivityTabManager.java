/*
 * Shows the tabs in a horizontal list and lets the user reorder them by dragging left or right and
 * toggle each tab's active flag, after a yes/no dialog, by swiping up or down or by tapping. Edits
 * go to the tabs list, built from TabItem.getCurrentTabs(); the adapter draws rows from it, and
 * moveTab keeps both the list order and each TabItem's position field in step. Accept saves the
 * list with TabItem.saveTabs and sets "__l2_m_sel" to 0; cancel and up finish without saving;
 * refresh swaps in the default tabs. The touch callback reaches moveTab through the adapter's
 * OnTabMoveListener.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AlertBuilder;
import unnamed.ArrayUtils;
import unnamed.BuildFlags;
import unnamed.IconUtil;
import unnamed.ProfileUtils;
import unnamed.TabItem;

public class ActivityTabManager extends MiSherlockFragmentActivity {
    private RecyclerView recyclerView;
    /**
     * Text and icon colour for inactive tabs, picked by theme; active tabs use
     * settings.selectedColor.
     */
    private int defaultColor;
    /**
     * Raw list; elements are cast to TabItem wherever they are read.
     */
    private final List tabs = new ArrayList<>(TabItem.getCurrentTabs());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set when the app is not started.
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.generic_list_horizontal);
        setActionBar(getString(R.string.manage_tabs));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        defaultColor = getResources().getColor(aplicacion.settings.darkTheme ? R.color.base_d_ll : R.color.base_l_ll);
        recyclerView = findViewById(android.R.id.list);
        if (BuildFlags.hideTabsIcon) {
            findViewById(R.id.iv_tabs).setVisibility(View.GONE);
        }
        ActivityTabManager.TabAdapter tabAdapter = new TabAdapter();
        recyclerView.setAdapter(tabAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(lm);
        // drag and drop
        ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, // drag
                ItemTouchHelper.UP | ItemTouchHelper.DOWN // swipe
        ) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                ((OnTabMoveListener) ActivityTabManager.this.recyclerView.getAdapter()).move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // With one tab left, a swipe shows an error instead of the dialog; its OK button
                // rebinds the row.
                if (tabs.size() > 1)
                    showDeleteDialog(viewHolder.getBindingAdapterPosition());
                else {
                    Dialog ab = new AlertBuilder(viewHolder.itemView.getContext(), 1)
                            .setTitleText(getString(R.string.delete)).setMessage(getString(R.string.err_one)).setNegativeButton(
                            getString(R.string.ok), alert -> {
                                alert.close();
                                // After onSwiped, ItemTouchHelper leaves the row swiped out;
                                // notifyItemChanged rebinds it so it returns to place.
                                recyclerView.getAdapter().notifyItemChanged(viewHolder.getBindingAdapterPosition());
                            }
                    );
                    // Not cancelable, so the row is always restored through the button.
                    ab.setCancelable(false);
                    ab.show();
                }
            }
        };
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_refresh, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 0, 0, R.string.cancel).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, R.string.aceptar).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up behaves like cancel.
        if (id == android.R.id.home) {
            this.setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        if (id == 0) {
            this.setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == 1) {
            this.setResult(RESULT_OK);
            TabItem.saveTabs(tabs);
            // Stores 0 under this key in the default profile editor on every accept.
            ProfileUtils.getDefaultEditor().putInt("__l2_m_sel", 0).apply();
            finish();
            return true;
        } else if (id == 2) {
            // Replaces the list with the default tabs and redraws all rows; nothing is saved until
            // accept.
            tabs.clear();
            tabs.addAll(ArrayUtils.toList(TabItem.getDefaultTabs()));
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Used for both swipes and taps; the title reads delete_selected for an active tab and
     * undo_delete for an inactive one. Either button closes the dialog and rebinds the row.
     */
    private void showDeleteDialog(int position) {
        final TabItem tab = (TabItem) tabs.get(position);
        Dialog al = new AlertBuilder(this, 3)
                .setTitleText(getString(tab.active ? R.string.delete_selected:R.string.undo_delete))
                .setEmphasis(true)
                .setNegativeButton(getString(R.string.no), answer -> onDeleteCancelled(position, answer))
                .setPositiveButton(getString(R.string.yes), answer -> onDeleteConfirmed(tab, position, answer));
        al.setCancelable(false);
        al.show();
    }

    private void bindTabView(int position, View view) {
        ImageView im = view.findViewById(R.id.im);
        TextView tv = view.findViewById(R.id.tv);
        TabItem tabItem = (TabItem) tabs.get(position);
        im.setImageResource(tabItem.iconRes);
        tv.setText(tabItem.label);
        // Active tabs are drawn in selectedColor, inactive ones in defaultColor, for both text and
        // icon tint.
        tv.setTextColor(tabItem.active ? aplicacion.settings.selectedColor : defaultColor);
        im.setImageTintList(ColorStateList.valueOf(tabItem.active ? aplicacion.settings.selectedColor : defaultColor));
    }

    private void moveTab(int fromPosition, int toPosition) {
        // slide all items between the current and the target
        if (fromPosition < toPosition) {
            // Each step swaps neighbours and gives both their new indexes as position; e.g. moving
            // 0 to 2: at i=0 the moved tab gets 1 and tab 1 gets 0, at i=1 the moved tab gets 2
            // and the old tab 2 gets 1. Tabs outside the range are not touched.
            for (int i = fromPosition; i < toPosition; i++) {
                ((TabItem)tabs.get(i)).position = i + 1;
                ((TabItem)tabs.get(i + 1)).position = i;
                Collections.swap(tabs, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                ((TabItem)tabs.get(i)).position = i - 1;
                ((TabItem)tabs.get(i - 1)).position = i;
                Collections.swap(tabs, i, i - 1);
            }
        }
        // Notify adapter of the move
        this.recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
    }

    private void onDeleteCancelled(int rvPosition, @NonNull AlertBuilder alertBuilder) {
        alertBuilder.close();
        // Rebinding brings the swiped row back without changing the tab.
        recyclerView.getAdapter().notifyItemChanged(rvPosition);
    }

    private void onDeleteConfirmed(@NonNull TabItem tab, int rvPosition, @NonNull AlertBuilder alertBuilder) {
        alertBuilder.close();
        // Toggles the flag rather than removing the tab; the row stays and is redrawn in its new
        // colours.
        tab.active = !tab.active;
        recyclerView.getAdapter().notifyItemChanged(rvPosition);
    }


    /**
     * Creates item_tc rows bound from tabs and forwards drag moves to moveTab.
     */
    private class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> implements OnTabMoveListener {
        @Override
        public void move(int from, int to) {
            ActivityTabManager.this.moveTab(from, to);
        }

        private View bindView(int position, View convertView) {
            ActivityTabManager.this.bindTabView(position, convertView);
            // A tap opens the same confirmation as a swipe, for the row's current adapter
            // position.
            convertView.setOnClickListener(view -> {
                // Position is read at tap time rather than captured at bind, since drags shift
                // rows without rebinding; NO_POSITION, as during a pending update, is ignored.
                int current = recyclerView.getChildAdapterPosition(view);
                if (current != RecyclerView.NO_POSITION) TabAdapter.this.onTabClicked(current, view);
            });
            return convertView;
        }

        private void onTabClicked(int position, View v) {
            ActivityTabManager.this.showDeleteDialog(position);
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        public void bindItem(@NonNull TabViewHolder holder, int position) {
            View itemView = holder.itemView;
            this.bindView(position, itemView);
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_tc, parent, false);
            return new TabViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public class TabViewHolder extends RecyclerView.ViewHolder {
            public TabViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Lets the touch callback reach moveTab through whatever adapter the RecyclerView holds.
     */
    private interface OnTabMoveListener {
        void move(int from, int to);
    }
}
