/*
 * Lets the user reorder a list of items by dragging and returns the new order to the caller.
 * setupContent reads the list and a delete_old flag from the launching intent, and finishes when
 * the list is missing. onItemMoved keeps items in step with every drag and marks the list as
 * changed. Accept returns the reordered list and the unchanged flag with RESULT_OK. Cancel returns
 * RESULT_CANCELED. Back and home are refused with a toast once anything has moved.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.obdera.oruxmapsIGN.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.IconUtil;
import unnamed.MessageDialogFragment;

public class ActivitySorted extends ActivityGenericList {

    /**
     * Serializable so that a whole ArrayList of these can travel as an Intent extra, both in and
     * out.
     */
    public static class SortedItem implements Serializable {
        public final String key;
        public final String title;
        public final String description;
        public boolean visible;

        public SortedItem(String key,  String title, String description, boolean visible) {
            this.key = key;
            this.title = title;
            this.description = description;
            this.visible = visible;
        }
    }

    /**
     * The list shown and reordered; it is sent back as the result.
     */
    public ArrayList<SortedItem> items;
    public boolean changed;
    /**
     * Read from the intent and returned as is; this screen never changes it.
     */
    public boolean deleteOld;

    @Override
    public int getDragFlags() {
        // Rows can only be dragged up or down.
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    }

    @Override
    public void onItemMoved(int origin, int target) {
        // keeps data in sync
        if (origin < target) {
            for (int i = origin; i < target; i++) {
                Collections.swap(items, i, (i + 1));
            }
        } else {
            for (int i = origin; i > target; i--) {
                Collections.swap(items, i, (i - 1));
            }
        }
        moveItem(origin, target);
        changed = true;
    }

    @Override
    public int getSwipeFlags() {
        // Swiping is disabled, which is why removeItem does nothing.
        return 0;
    }

    @Override
    public void removeItem(int adapterPosition) { } // no swipe, no remove, appeasing overriding

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarNoBack(getActionBarTitle());


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids: 3 is help, 1 is cancel, 2 is accept; onOptionsItemSelected switches on these
        // ids.
        menu.add(0, 3, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // After any move, Back only shows a toast and the screen stays open. The user must
            // choose accept or cancel. The key is consumed either way.
            if (changed) {
                safeToast(R.string.changes_confirm, 4);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1: // cancelar
                setResult(RESULT_CANCELED);
                finish();
                break;

            case 2: // aceptar
                Intent result = new Intent();
                // Returns the same list, now in the dragged order, along with the delete_old flag
                // received at start.
                result.putExtra("data_sort", items);
                result.putExtra("delete_old", deleteOld);
                setResult(RESULT_OK, result);
                finish();
                break;

            case 3: // help
                MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.sel_sort, false).showDialog(getSupportFragmentManager(), "info", true);
                break;

            case android.R.id.home:
                if (changed) {
                    safeToast(R.string.changes_confirm, 4);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

        }
        return false;
    }

    @Override
    public int getDataCount() {
        // Returns 0 when no list has been loaded, so the list can be asked for its size before or
        // without data.
        if (items == null) return 0; else return items.size();
    }


    @Override
    public void bindItem(int pos, View rootView, GenericViewHolder holder) {
        SortedItem item = items.get(pos);
        TextView tvTitle = rootView.findViewById(com.mapbox.maps.R.id.text);
        TextView tvDesc = rootView.findViewById(R.id.desc);
        CheckBox cb_visible = rootView.findViewById(R.id.cb_visible);
        // The row's root view carries its item as the tag.
        rootView.setTag(item);

        tvTitle.setText(item.title);
        tvDesc.setText(item.description);
        // The visibility checkbox is hidden, so only the order can be edited on this screen.
        cb_visible.setVisibility(View.GONE);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.sort_tracks);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        items = (ArrayList<SortedItem>) getIntent().getSerializableExtra("data_sort");
        deleteOld = getIntent().getBooleanExtra("delete_old", false);
        // Finishes when the extra is missing or finishIfAppNotStarted reports true.
        if (items==null || finishIfAppNotStarted())
            finish();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }
}
