/*
 * Keeps the waypoint folder list in four static caches: the ids in order, the set of ids, display
 * names aligned with the ids, and a map from id to name. applyFolders rebuilds all four together.
 * Readers other than hasSpecialFolders first call ensureLoaded, which fills the caches from the
 * database on first use. Built-in ids get names from the default preferences, falling back to
 * string resources, while other ids show as they are. Folder lists come from the database, from
 * preference strings split on "|", or from callers through saveFolders, which stores a list before
 * applying it.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Waypoint folders. Ids starting with "--" are the built-in folders
 * ("---" all, "--@" mine, "--&" planned, "--?" drawn, "--%" imported) whose
 * display names are kept in the preferences.
 */
public abstract class WptFolders {
    public static String[] folderIds;
    public static HashMap folderNameLookup;
    public static String[] folderNamesCache;
    public static TreeSet folderIdSet;

    public static void resetFolderIds() {
        // Puts the five built-in ids first in a fixed order, then the user ids in their current
        // order; for example ["---","A","--@"] becomes the built-ins followed by "A". This method
        // needs folderIds to be loaded already, because it does not call ensureLoaded.
        ArrayList folders = new ArrayList<>(ArrayUtils.toList(new String[]{"---", "--@", "--&", "--%", "--?"}));
        String[] current = folderIds;
        int count = current.length;

        for (int index = 0; index < count; ++index) {
            String id = current[index];
            if (!id.startsWith("--")) {
                folders.add(id);
            }
        }

        saveFolders((String[]) folders.toArray(new String[0]));
    }

    public static String validFolder(String folder) {
        if (folderIds == null) {
            ensureLoaded();
        }
        // A null or unknown folder falls back to "---".
        return folder == null || !folderIdSet.contains(folder) ? "---" : folder;
    }

    public static void syncFolders(String folders) {
        String profile = Aplicacion.instance.settings.profileName;
        if (profile != null) {
            // When a profile is active and its stored list differs from the given string, the
            // profile's list replaces the caches.
            String profileFolders = ProfileUtils.getProfilePrefs(profile).getString("wpt_folders", "---");
            if (!folders.equals(profileFolders)) {
                applyFolders(profileFolders.split("\\|"));
            }
        }

    }

    public static String[] getFolderIds() {
        if (folderIds == null) {
            ensureLoaded();
        }
        return folderIds;
    }

    public static SortedSet getFolderIdSet() {
        if (folderIds == null) {
            ensureLoaded();
        }
        return folderIdSet;
    }

    public static String getFolderName(String folder) {
        if (folderIds == null) {
            ensureLoaded();
        }
        String name = (String) folderNameLookup.get(folder);
        // An unknown id gets the all_f resource string, not any customised name stored for "---".
        return name == null ? Aplicacion.instance.getString(R.string.all_f) : name;
    }

    public static String[] getFolderNames() {
        if (folderIds == null) {
            ensureLoaded();
        }
        return folderNamesCache;
    }

    public static String getDefaultFolder(String suffix) {
        if (folderIds == null) {
            ensureLoaded();
        }
        String folder = ProfileUtils.getDefaultPrefs().getString("def_folder" + suffix, "---");
        // A stored default that is no longer in the set falls back to "---".
        return folderIdSet.contains(folder) ? folder : "---";
    }

    public static boolean hasSpecialFolders() {
        // Reads folderIdSet directly without ensureLoaded, so the caches must already be built.
        return folderIdSet.contains("--@") && folderIdSet.contains("--&") && folderIdSet.contains("--?") && folderIdSet.contains("--%");
    }

    /**
     * Synchronized like applyFolders, so two first-use calls do not both load; the second sees
     * folderIds already set.
     */
    public static synchronized void ensureLoaded() {
        if (folderIds == null) {
            applyFolders(TrackDbOps.getFolderIdsFromDb());
        }

    }

    public static void loadFolders() {
        SharedPreferences folderPrefs = ProfileUtils.getDefaultPrefs();
        String folders = "---";
        String rawFolders = folderPrefs.getString("wpt_folders", "---");
        // Makes sure "---" comes first: "A|B" becomes "---|A|B", and an empty string leaves just
        // "---".
        if (!rawFolders.isEmpty()) {
            if (!rawFolders.startsWith("---")) {
                folders = "---|" + rawFolders;
            } else {
                folders = rawFolders;
            }
        }

        applyFolders(folders.split("\\|"));
        // Runs after the default list is applied, so an active profile's differing list can
        // override it.
        syncFolders(folders);
    }

    public static void setSpecialFolderName(String folder, String name) {
        String key;
        switch (folder) {
            case "---":
                key = "def_f_all";
                break;
            case "--@":
                key = "def_f_min";
                break;
            case "--&":
                key = "def_f_pla";
                break;
            case "--?":
                key = "def_f_dra";
                break;
            case "--%":
                key = "def_f_imp";
                break;
            default:
                key = null;
                break;
        }

        // Only the built-in ids have a preference key; any other id leaves the name unchanged.
        if (key != null) {
            ProfileUtils.getDefaultEditor().putString(key, name).apply();

            // Patches the cached name in place instead of rebuilding the caches through
            // applyFolders.
            for (int index = 0; index < folderIds.length; ++index) {
                if (folderIds[index].equals(folder)) {
                    folderNamesCache[index] = name;
                    folderNameLookup.put(folder, name);
                }
            }
        }
    }

    public static void saveFolders(String[] folders) {
        TrackDbOps.saveFolderNames(folders);
        applyFolders(folders);
    }

    public static void setDefaultFolder(String folder, String suffix) {
        ProfileUtils.getDefaultEditor().putString("def_folder" + suffix, folder).apply();
    }

    public static synchronized void applyFolders(String[] ids) {
        // A list of at most one id is replaced by the five built-ins and saved, but only while the
        // de_f_add flag is unset. Once the flag is set, short lists are kept as given.
        if (ids.length <= 1 && !ProfileUtils.getDefaultPrefs().getBoolean("de_f_add", false)) {
            // the built-in folders are installed only once
            ids = new String[]{"---", "--@", "--&", "--%", "--?"};
            TrackDbOps.saveFolderNames(ids);
            ProfileUtils.getDefaultEditor().putBoolean("de_f_add", true).apply();
        }

        folderNamesCache = new String[ids.length];
        folderIdSet = new TreeSet<>(Arrays.asList(ids));
        folderNameLookup = new HashMap<>();
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        String allName = prefs.getString("def_f_all", Aplicacion.instance.getString(R.string.all_f));
        String mineName = prefs.getString("def_f_min", Aplicacion.instance.getString(R.string.mine_f));
        String plannedName = prefs.getString("def_f_pla", Aplicacion.instance.getString(R.string.planned_f));
        String drawnName = prefs.getString("def_f_dra", Aplicacion.instance.getString(R.string.draw_f));
        String importedName = prefs.getString("def_f_imp", Aplicacion.instance.getString(R.string.imported_f));

        for (int index = 0; index < ids.length; ++index) {
            // Each built-in token is replaced wherever it appears in the id, so a plain id without
            // these tokens keeps its text, and "---" becomes the all name.
            folderNamesCache[index] = ids[index].replace("---", allName).replace("--@", mineName).replace("--&", plannedName).replace("--?", drawnName).replace("--%", importedName);
            folderNameLookup.put(ids[index], folderNamesCache[index]);
        }

        // Set last, because every getter treats a non-null folderIds as meaning the caches are
        // loaded.
        folderIds = ids;
    }
}
