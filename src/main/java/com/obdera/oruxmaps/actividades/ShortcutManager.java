/*
 * Maps integer keys to button-bar entries and runs an entry's action through the listener. The map
 * is loaded from the active profile's preferences on construction and edited in memory by add and
 * remove. It is written back only when saveShortcuts is called.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Set;
import java.util.TreeSet;

import unnamed.ButtonBarHelper;
import unnamed.ActionEntry;
import unnamed.ProfileUtils;

public class ShortcutManager {

    public interface ActionListener {
        boolean onAction(int button, Object data);
    }

    public final ActionListener listener;
    public final SparseIntArray shortcuts = new SparseIntArray();

    public ShortcutManager(ActionListener listener) {
        this.listener = listener;
        loadShortcuts();
    }

    public boolean runShortcut(int id) {
        // -1 marks an absent key, so a stored value of -1 can never be run.
        int shortcutId = shortcuts.get(id, -1);
        if (shortcutId == -1) return false;

        ActionEntry entry = ButtonBarHelper.findButton(shortcutId);
        if (entry != null) {
            listener.onAction(entry.actionId, null);
            // Returns true once the action is sent, whatever onAction returns.
            return true;
        }
        return false;
    }

    public void addShortcut(int key, int value) {
        shortcuts.append(key, value);
    }

    public SparseIntArray getShortcuts() {
        return shortcuts;
    }

    public void removeShortcut(int key) {
        shortcuts.delete(key);
    }

    // Entries are stored as "key,actionId"
    public final void loadShortcuts() {
        shortcuts.clear();
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        Set<String> data = prefs.getStringSet("_a_a_cc2", null);

        if (data != null) {
            for (String entry : data) {
                // Entries whose button no longer resolves are dropped, so a later save removes
                // them from storage.
                String[] parts = entry.split(",");
                int shortcutId = Integer.parseInt(parts[1]);
                if (ButtonBarHelper.findButton(shortcutId) != null) {
                    shortcuts.append(Integer.parseInt(parts[0]), shortcutId);
                }
            }
        }
    }

    public void saveShortcuts() {
        // A TreeSet keeps the saved strings sorted, and apply writes them without blocking the
        // caller.
        Set<String> data = new TreeSet<>();
        for (int i = 0; i < shortcuts.size(); i++) {
            data.add(shortcuts.keyAt(i) + "," + shortcuts.valueAt(i));
        }
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putStringSet("_a_a_cc2", data).apply();
    }
}
