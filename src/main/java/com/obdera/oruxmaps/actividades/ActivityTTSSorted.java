/*
 * Lets the user reorder the DashboardItem entries by dragging and switch each entry's detailed
 * flag with a checkbox, then saves both to the active profile. setupContent builds the items list
 * sorted by getIndex, onItemMoved keeps that list in step with each drag, and checkbox toggles are
 * held in checkedStates instead of being applied at once. Only the accept menu item writes
 * anything: it stores every item's detailed flag and a semicolon-separated order string, stops TTS
 * and finishes with RESULT_OK. Back or up with pending changes shows a toast instead of leaving.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import unnamed.DashboardItem;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;
import unnamed.ProfileUtils;
import unnamed.TtsManager;

public class ActivityTTSSorted extends ActivityGenericList {

    /**
     * Display order; an index here is the adapter position used by bindItem and onItemMoved.
     */
    ArrayList<DashboardItem> items;
    /**
     * Pending checkbox states keyed by item; an entry overrides item.isDetailed() when a row is
     * bound and is copied into the item only on save, so cancel writes none of them.
     */
    private final HashMap<DashboardItem, Boolean> checkedStates = new HashMap<>();
    /**
     * Finds the item through the checkbox tag set in bindItem, and marks the screen as changed.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = (buttonView, isChecked) -> {
        changed = true;
        checkedStates.put((DashboardItem) buttonView.getTag(), isChecked);
    };
    /**
     * Set by any drag or checkbox toggle; while true, back and up only show a confirmation toast.
     */
    private boolean changed;

    @Override
    public int getDragFlags() {
        // horizontal moves only when the list has more than one column
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                (getColumnCount() > 1 ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0);
    }

    @Override
    public int getSwipeFlags() {
        return 0; // no swipe actions in this activity
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Update the list in memory
        if (fromPosition < toPosition) {
            // Swapping neighbours one step at a time shifts the items in between; e.g. moving 1 to
            // 3 swaps (1,2) then (2,3), so the item lands at 3 and the former items at 2 and 3
            // move up to 1 and 2.
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // The in-memory list is rearranged before moveItem is called.
        moveItem(fromPosition, toPosition);
        changed = true;
    }

    @Override
    public void removeItem(int position) {
        // no op - no swipe actions in this activity
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.pref_tts_msg);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }

    @Override
    public void bindItem(int position, View itemView, GenericViewHolder holder) {
        TextView title = itemView.findViewById(com.mapbox.maps.R.id.text);
        TextView summary = itemView.findViewById(R.id.desc);
        CheckBox cb = itemView.findViewById(R.id.cb_visible);

        DashboardItem item = items.get(position);
        itemView.setTag(item);

        title.setText(item.titleRes);
        // A zero summaryRes means the item has no summary text, so a single space is shown.
        if (item.summaryRes == 0) summary.setText(" ");
        else summary.setText(item.summaryRes);

        // The listener is removed before setChecked so that restoring a recycled row's state does
        // not fire checkListener, which would record a state the user never chose and set changed.
        cb.setOnCheckedChangeListener(null);
        if (checkedStates.containsKey(item)) {
            cb.setChecked(checkedStates.get(item));
        } else {
            cb.setChecked(item.isDetailed());
        }
        // The tag is reset on every bind because rows are recycled; checkListener reads it to find
        // the item.
        cb.setTag(item);
        cb.setOnCheckedChangeListener(checkListener);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        items = new ArrayList<>(Arrays.asList(DashboardItem.values()));
        // Initial order is ascending getIndex().
        Collections.sort(items, (a, b) -> a.getIndex() - b.getIndex());
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 3, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // With pending changes the key is consumed and only a toast appears; leaving then
            // takes the cancel or accept menu item.
            case KeyEvent.KEYCODE_BACK:
                if (changed) safeToast(R.string.changes_confirm, 4);
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (changed) safeToast(R.string.changes_confirm, 4);
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            // Cancel leaves without writing anything, dropping drags and pending checkbox states.
            case 1:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 2:
                // save
                SharedPreferences.Editor sp = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
                StringBuilder order = new StringBuilder();
                // Iterates in enum declaration order, so slot k of the string holds the list
                // position of the k-th enum value; e.g. with values A, B, C and C dragged to the
                // top, the string is "1;2;0".
                for (DashboardItem dashboardItem : DashboardItem.values()) {
                    order.append(items.indexOf(dashboardItem)).append(";");
                    Boolean checked = checkedStates.get(dashboardItem);
                    // Only items whose checkbox was toggled get a new flag; the others keep
                    // isDetailed(), but every item's flag is written.
                    if (checked != null) dashboardItem.setDetailed(checked);
                    sp.putBoolean(dashboardItem.ttsKey, dashboardItem.isDetailed());
                }
                // Drops the trailing separator; the guard covers an enum with no values.
                if (order.length() > 0) order.deleteCharAt(order.length() - 1);
                sp.putString("tts_c_stt", order.toString());
                sp.apply();
                TtsManager.getInstance().stop();
                setResult(RESULT_OK);
                finish();
                break;
            case 3:
                // help
                MessageDialogFragment.newInstanceFromResources(R.string.info, R.string.tts_sort_info, false).showDialog(getSupportFragmentManager(), "info", true);
        }
        // Returns false for every item, handled or not.
        return false;
    }
}
