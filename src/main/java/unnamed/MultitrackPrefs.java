/*
 * Keeps two lists of ShareableItem in SharedPreferences: shared ones under "com" keys and desired
 * ones under "des" keys. Each list is stored as parallel pipe-separated strings holding the keys,
 * the titles and the enabled flags, plus the zoom values for desired items. The premium flag picks
 * the key names, with no suffix when true and a "2" suffix when false. A null oldPrefs means the
 * "Perfil_User_OM" store from Aplicacion.instance; otherwise the given store is used. The save
 * methods join with "|" and the load methods split on it, so a saved list reads back entry by
 * entry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Locale;

public abstract class MultitrackPrefs {

    /**
     * Runs the same step for all four list kinds: copy only when the default store's list is empty
     * and the given store's list is not, so data already in the default store is never
     * overwritten. The source is then blanked by saving an empty list, which writes empty strings.
     */
    static public void sync(SharedPreferences oldPrefs) {

        if (loadShared(false, null).isEmpty()) {
            ArrayList<ShareableItem> items = loadShared(false, oldPrefs);
            if (!items.isEmpty()) {
                saveShared(items, false, null);
                saveShared(new ArrayList<ShareableItem>(), false, oldPrefs);
            }
        }
        if (loadShared(true, null).isEmpty()) {
            ArrayList<ShareableItem> items = loadShared(true, oldPrefs);
            if (!items.isEmpty()) {
                saveShared(items, true, null);
                saveShared(new ArrayList<ShareableItem>(), true, oldPrefs);
            }
        }
        if (loadDesired(false, null).isEmpty()) {
            ArrayList<ShareableItem> items = loadDesired(false, oldPrefs);
            if (!items.isEmpty()) {
                saveDesired(items, false, null);
                saveDesired(new ArrayList<ShareableItem>(), false, oldPrefs);
            }
        }
        if (loadDesired(true, null).isEmpty()) {
            ArrayList<ShareableItem> items = loadDesired(true, oldPrefs);
            if (!items.isEmpty()) {
                saveDesired(items, true, null);
                saveDesired(new ArrayList<ShareableItem>(), true, oldPrefs);
            }
        }
    }

    static public ArrayList<ShareableItem> loadShared(boolean premium, SharedPreferences oldPrefs) {
        // A null oldPrefs selects the default store here and in the other three methods.
        SharedPreferences prefs = oldPrefs == null ? Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE) : oldPrefs;
        String strUsers = prefs.getString(premium ? "multitrack_users_com" : "multitrack_users_com2", "");
        String strNicks = prefs.getString(premium ? "multitrack_nicks_com" : "multitrack_nicks_com2", "");
        String strEnable = prefs.getString(premium ? "multitrack_enabled_com" : "multitrack_enabled_com2", "");
        // The pipe is escaped because split takes a regex. Splitting "" yields one empty element,
        // hence the isEmpty check; a string of only pipes splits to zero elements, hence the
        // length check.
        String[] users = strUsers.split("\\|");
        if (strUsers.isEmpty() || users.length <= 0)
            return new ArrayList<>(0);
        String[] nicks = strNicks.split("\\|");
        String[] enables = strEnable.split("\\|");
        ArrayList<ShareableItem> items = new ArrayList<>(users.length);
        // Entries are matched by index across the arrays. A shorter nicks or enables array throws
        // inside the try, and that item is dropped. For example, users "a|b" with nicks "x|"
        // splits nicks to ["x"], because split drops trailing empty strings, so "b" is skipped.
        for (int i = 0; i < users.length; i++) {
            ShareableItem item = new ShareableItem();
            try {
                // Keys are lowercased with Locale.US so the result does not depend on the device
                // locale.
                item.key = users[i].toLowerCase(Locale.US);
                item.title = nicks[i];
                // Only the exact string "1" counts as enabled; anything else, including an empty
                // value, is false.
                item.selected = "1".equals(enables[i]);
                item.state = ShareableItem.ShareState.COMPARTIDOS;
                items.add(item);
            } catch (Exception ignore) {
            }
        }
        return items;
    }

    static public ArrayList<ShareableItem> loadDesired(boolean premium, SharedPreferences oldPrefs) {
        SharedPreferences prefs = oldPrefs == null ? Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE) : oldPrefs;
        String strUsers = prefs.getString(premium ? "multitrack_users_des" : "multitrack_users_des2", "");
        String strNicks = prefs.getString(premium ? "multitrack_nicks_des" : "multitrack_nicks_des2", "");
        String strEnable = prefs.getString(premium ? "multitrack_enabled_des" : "multitrack_enabled_des2", "");
        String strTipos = prefs.getString(premium ? "multitrack_tipos_des" : "multitrack_tipos_des2", "");
        String[] users = strUsers.split("\\|");
        if (strUsers.isEmpty() || users.length <= 0)
            return new ArrayList<>(0);
        String[] nicks = strNicks.split("\\|");
        String[] enables = strEnable.split("\\|");
        String[] tipos = strTipos.split("\\|");
        ArrayList<ShareableItem> items = new ArrayList<>(users.length);
        for (int i = 0; i < users.length; i++) {
            ShareableItem item = new ShareableItem();
            try {
                item.key = users[i].toLowerCase(Locale.US);
                item.title = nicks[i];
                item.selected = "1".equals(enables[i]);
                item.state = ShareableItem.ShareState.DESEADOS;
                // Zoom is optional: without a matching tipos entry, item.zoom stays as
                // ShareableItem sets it. A non-numeric entry makes parseInt throw, and the whole
                // item is dropped.
                if (tipos.length > i)
                    item.zoom = Integer.parseInt(tipos[i]);
                items.add(item);
            } catch (Exception ignore) {
            }
        }
        return items;
    }


    /**
     * An empty list writes three empty strings, which loadShared reads back as an empty list.
     */
    static public void saveShared(ArrayList<ShareableItem> items, boolean premium, SharedPreferences oldPrefs) {
        SharedPreferences prefs = oldPrefs == null ? Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE) : oldPrefs;
        SharedPreferences.Editor ed = prefs.edit();
        StringBuilder users = new StringBuilder();
        StringBuilder nicks = new StringBuilder();
        StringBuilder enables = new StringBuilder();
        for (ShareableItem item : items) {
            // Keys and titles must not contain "|", since it separates entries and would shift
            // every later index on load.
            users.append(item.key.toLowerCase(Locale.US)).append("|");
            nicks.append(item.title).append("|");
            enables.append(item.selected ? "1|" : "0|");
        }
        // Strips the trailing separator, so a and b become "a|b" instead of "a|b|". The guard is
        // needed because deleteCharAt on an empty builder throws; every item appends to all
        // builders, so they are empty or non-empty together.
        if (users.length() > 0) {
            users.deleteCharAt(users.length() - 1);
            nicks.deleteCharAt(nicks.length() - 1);
            enables.deleteCharAt(enables.length() - 1);
        }
        ed.putString(premium ? "multitrack_users_com" : "multitrack_users_com2", users.toString());
        ed.putString(premium ? "multitrack_nicks_com" : "multitrack_nicks_com2", nicks.toString());
        ed.putString(premium ? "multitrack_enabled_com" : "multitrack_enabled_com2", enables.toString());
        // apply() updates the in-memory store at once and writes to disk in the background, so a
        // load right after this call sees the new values.
        ed.apply();
    }

    static public void saveDesired(ArrayList<ShareableItem> items, boolean premium, SharedPreferences oldPrefs) {
        SharedPreferences prefs = oldPrefs == null ? Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE) : oldPrefs;
        SharedPreferences.Editor ed = prefs.edit();
        StringBuilder users = new StringBuilder();
        StringBuilder nicks = new StringBuilder();
        StringBuilder enables = new StringBuilder();
        StringBuilder tipos = new StringBuilder();
        for (ShareableItem item : items) {
            users.append(item.key.toLowerCase(Locale.US)).append("|");
            nicks.append(item.title).append("|");
            enables.append(item.selected ? "1|" : "0|");
            // Zoom is written as a decimal int so loadDesired can parse it back with
            // Integer.parseInt.
            tipos.append(item.zoom).append("|");
        }
        if (users.length() > 0) {
            users.deleteCharAt(users.length() - 1);
            nicks.deleteCharAt(nicks.length() - 1);
            enables.deleteCharAt(enables.length() - 1);
            tipos.deleteCharAt(tipos.length() - 1);
        }
        ed.putString(premium ? "multitrack_users_des" : "multitrack_users_des2", users.toString());
        ed.putString(premium ? "multitrack_nicks_des" : "multitrack_nicks_des2", nicks.toString());
        ed.putString(premium ? "multitrack_enabled_des" : "multitrack_enabled_des2", enables.toString());
        ed.putString(premium ? "multitrack_tipos_des" : "multitrack_tipos_des2", tipos.toString());
        ed.apply();
    }
}
