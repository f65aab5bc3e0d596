package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProfileUtils2;

/**
 * Hardware keys for map actions. Tap an action, then press the key to give it; a long tap frees
 * the action. Each key is kept in the profile under "km_" plus the action name.
 */
public class ActivityKeyMapManager extends MiSherlockFragmentActivity {
    public static final String[] ACTIONS = {"zoom_in", "zoom_out", "center_gps", "new_wpt", "rec_track"};
    private static final int[] LABELS = {R.string.km_zoom_in, R.string.km_zoom_out, R.string.km_center_gps,
            R.string.km_new_wpt, R.string.km_rec_track};

    private ListView list;
    /** Index of the action waiting for its key, or -1. */
    private int waiting = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        setActionBar(getString(R.string.km_title));
        list.setOnItemClickListener((parent, view, position, id) -> {
            waiting = position;
            refresh();
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            prefs().edit().remove("km_" + ACTIONS[position]).apply();
            waiting = -1;
            refresh();
            return true;
        });
        refresh();
    }

    private SharedPreferences prefs() {
        return ProfileUtils2.getProfilePrefs(aplicacion.settings.profileName);
    }

    private void refresh() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ACTIONS.length; i++) {
            int code = prefs().getInt("km_" + ACTIONS[i], KeyEvent.KEYCODE_UNKNOWN);
            String key = i == waiting ? getString(R.string.km_press_key)
                    : code == KeyEvent.KEYCODE_UNKNOWN ? "-" : KeyEvent.keyCodeToString(code);
            rows.add(getString(LABELS[i]) + ": " + key);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (waiting >= 0 && keyCode != KeyEvent.KEYCODE_BACK) {
            SharedPreferences.Editor editor = prefs().edit();
            // A key drives one action only: it is taken from any other action first.
            for (String action : ACTIONS) {
                if (prefs().getInt("km_" + action, KeyEvent.KEYCODE_UNKNOWN) == keyCode) {
                    editor.remove("km_" + action);
                }
            }
            editor.putInt("km_" + ACTIONS[waiting], keyCode).apply();
            waiting = -1;
            refresh();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
