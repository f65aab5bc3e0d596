package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionEntry;
import unnamed.ButtonBarHelper;

/**
 * Hardware keys for the map's buttons. Tap a button, then press the key to give it; a long tap frees
 * its keys. The keys are the ShortcutManager's, which the map runs when a key is pressed.
 */
public class ActivityKeyMapManager extends MiSherlockFragmentActivity {
    private ListView list;
    private ShortcutManager shortcuts;
    private ActionEntry[] buttons;
    /** Index of the button waiting for its key, or -1. */
    private int waiting = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        shortcuts = new ShortcutManager((button, data) -> false);
        buttons = ButtonBarHelper.getButtons();
        list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        setActionBar(getString(R.string.km_title));
        list.setOnItemClickListener((parent, view, position, id) -> {
            waiting = position;
            refresh();
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            SparseIntArray map = shortcuts.getShortcuts();
            for (int i = map.size() - 1; i >= 0; i--) {
                if (map.valueAt(i) == buttons[position].code) shortcuts.removeShortcut(map.keyAt(i));
            }
            shortcuts.saveShortcuts();
            waiting = -1;
            refresh();
            return true;
        });
        refresh();
    }

    private void refresh() {
        SparseIntArray map = shortcuts.getShortcuts();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < buttons.length; i++) {
            StringBuilder keys = new StringBuilder();
            for (int k = 0; k < map.size(); k++) {
                if (map.valueAt(k) == buttons[i].code) {
                    if (keys.length() > 0) keys.append(", ");
                    keys.append(KeyEvent.keyCodeToString(map.keyAt(k)));
                }
            }
            rows.add(getString(buttons[i].labelRes) + ": "
                    + (i == waiting ? getString(R.string.km_press_key) : keys.length() == 0 ? "-" : keys));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (waiting >= 0 && keyCode != KeyEvent.KEYCODE_BACK) {
            // A key drives one button only: giving it to this one takes it from any other.
            shortcuts.removeShortcut(keyCode);
            shortcuts.addShortcut(keyCode, buttons[waiting].code);
            shortcuts.saveShortcuts();
            waiting = -1;
            refresh();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
