/*
 * Manages settings profiles stored as SharedPreferences files. It locates or creates a profile's
 * preference file, switches and loads the active profile, and exports or imports a profile as a
 * shareable text file. Export sorts all entries by key, skips those rejected by isExportableKey,
 * and writes each entry as key, type letter and value between fixed markers. The text is
 * Base64-encoded into the cache's shared folder and a share intent is opened on the main thread.
 * Import parses the same format into either the current profile or a newly created one, and both
 * directions have variants that run on the application's worker pool.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DriveWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ProfileUtils {

    /**
     * Removes every key that starts with ultimoMapa_lat_, ultimoMapa_lon_ or ultimoMapa_zoom_ in a
     * single apply, after MultitrackPrefs.sync has run on the same preferences.
     */
    public static void clearLastMapPrefs(SharedPreferences prefs) {
        MultitrackPrefs.sync(prefs);
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        // Iterates over a copy of the entries; the removals go through the editor and take effect
        // only at apply().
        for (Map.Entry<String, ?> key : new ArrayList<>(all.entrySet())) {
            String k = key.getKey();
            if (k.startsWith("ultimoMapa_lat_")
                    || k.startsWith("ultimoMapa_lon_")
                    || k.startsWith("ultimoMapa_zoom_")) {
                editor.remove(k);
            }
        }
        editor.apply();
    }

    /**
     * Rejects keys containing user, pass or email anywhere, keys with any of the listed prefixes,
     * and three exact names. For example, "smtp_password" and "dir_maps" are both skipped.
     */
    public static boolean isExportableKey(String k, String v){
        if (k.contains("user"))
            return false;
        if (k.contains("pass"))
            return false;
        if (k.contains("email"))
            return false;
        if (k.startsWith("heartMonitor_"))
            return false;
        if (k.startsWith("ant_"))
            return false;
        if (k.equals("saved_sos_phones")) {
            return false;
        }
        if (k.equals("wpt_folders")) {
            return false;
        }
        if (k.equals("do_drv_bk")) {
            return false;
        }
        if (k.startsWith("dir_")) {
            return false;
        }
        if (k.startsWith("directo")) {
            return false;
        }
        if (k.startsWith("ultimoMapa")) {
            return false;
        }
        if (k.startsWith("mf_vtm_th")) {
            return false;
        }
        if (k.startsWith("mapstyle")) {
            return false;
        }
        if (k.startsWith("poi_map")) {
            return false;
        }
        if (k.startsWith("multitrack_")) {
            return false;
        }
        if (k.startsWith("sos_")) {
            return false;
        }
        if (k.startsWith("wpts_")){
            return false;
        }
        if (k.startsWith("ATPC")){
            return false;
        }
        // The only value-based check: any value exactly 17 characters long with ':' at index 2 is
        // excluded whatever its key.
        if(v.length() == 17 && v.charAt(2) == ':') {
            return false;
        }
        return true;
    }

    public static String quote(String s){
        return '"' + s + '"';
    }

    // Collects every value enclosed in double quotes.
    public static Set parseStringSet(String str) {
        int index = 0;
        Set set = new java.util.LinkedHashSet();
        while (true){
            // Each opening quote is paired with the next quote and the text between them is added,
            // so an unmatched trailing quote is ignored. For example, "a","b" yields {a, b}. The
            // LinkedHashSet keeps insertion order and collapses duplicates, and a value cannot
            // contain a quote because that quote ends the element.
            int start = str.indexOf("\"", index);
            if (start < 0) {
                return set;
            }
            index = str.indexOf("\"", start + 1);
            if (index < 0) {
                return set;
            }
            set.add(str.substring(start + 1, index));
            index++;
        }
    }

    /**
     * Natural String ordering of keys, used so exported lines come out sorted.
     */
    public static int compareByKey(Map.Entry<String, ?> o1, Map.Entry<String, ?> o2){
        return o1.getKey().compareTo(o2.getKey());
    }

    /**
     * The activity is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK;
     * the read grant lets the receiving app open the content URI.
     */
    public static void shareFile(Uri uri){
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        intentShareFile.setType("text/plain");
        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
        intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Aplicacion.instance.startActivity(intentShareFile);
    }

    /**
     * Inverse of parseStringSet: each element is quoted and the results are comma-joined, so {a,
     * b} becomes "a","b".
     */
    public  static   String joinQuoted(Set<String> set){
        return set.stream().map(s -> quote(s)).collect(Collectors.joining(","));
    }

    public static void exportProfile(SharedPreferences prefsObj, String profileName){
        Map<String, ?> all = prefsObj.getAll();
        Map<String, Object> prefs = new HashMap<>(all);
        StringBuilder sb = new StringBuilder();
        ArrayList<Map.Entry<String, ?>> entries = new ArrayList<>(prefs.entrySet());
        Collections.sort(entries, (o1, o2) -> compareByKey(o1, o2));
        for (Map.Entry<String, ?> entry : entries) {
            String k = entry.getKey();
            Object value = entry.getValue();
            // Each kept entry becomes one line of the form key|:|t|-|value; for example, a boolean
            // true under "gps" becomes gps|:|b|-|true, and a String becomes key|:|s|-|"text".
            if(!isExportableKey(k,value.toString()))
                continue;
            sb.append(k);
            sb.append("|:|");
            // Double and Float share the letter "f", so import reads both back as float; Sets and
            // every other type get "o".
            String s = (value instanceof String) ? "s"
                    : (value instanceof Boolean) ? "b"
                    : (value instanceof Integer) ? "i"
                    : (value instanceof Long) ? "l"
                    : (value instanceof Double) ? "f"
                    : (value instanceof Float) ? "f"
                    : "o";
            sb.append(s);
            sb.append("|-|");
            String v = "";
            if (value instanceof Number || value instanceof Boolean) {
                v = value.toString();
            } else if (value instanceof String) {
                v = "\"" + value.toString() + "\"";
            }else if (value instanceof Set) {
                v = joinQuoted((Set<String>) value);
            }
            sb.append(v);
            sb.append("\n");
        }
        File file = new File(Aplicacion.instance.getCacheDir() + "/shared", profileName + ".profile");
        // The file is written under the cache directory's shared folder, named after the profile
        // with a .profile extension, as Base64.DEFAULT output of the UTF-8 text.
        FileUtils.writeBytes(file, Base64.encode(sb.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        Uri uri;
        try {
            // If FileProvider cannot map the file to a content URI, an error toast is shown and
            // nothing is shared.
            uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", file);
        } catch (Exception e){
            e.printStackTrace();
            Aplicacion.instance.showToastResourceOnMain(R.string.error, 1, 3);
            return;
        }
        Uri finalUri = uri;
        // Export itself can run on a worker thread, but the share intent is always started on the
        // main thread.
        Aplicacion.instance.runOnMainThread(() -> {shareFile(finalUri);});
    }

    public static void exportProfileAsync(SharedPreferences prefsObj, String profileName){
        Aplicacion.instance.getWorkerPool().submit(() ->{
            exportProfile(prefsObj, profileName);
        });
    }

    public static void importProfileAsync(Uri uri, String profileName, boolean addToCurrent){
        Aplicacion.instance.getWorkerPool().submit(() ->{
            importProfile(profileName, uri, addToCurrent);
        });
    }

    public static void importProfile(String profileName, Uri uri, boolean toCurrent){
        String encoded = FileUtils.readUriText(uri);
        byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
        String[] lines =  new String(decoded).split("\n");
        // Merging writes straight into the current profile; otherwise a new, unused profile name
        // is derived and that profile is created first.
        if(toCurrent){
            profileName = Aplicacion.instance.settings.profileName;
        }else{
            String path = MediaPathResolver.getPath(Aplicacion.instance, uri);
            // The name comes from the argument, then from the resolved file name, then from
            // "profile".
            if(profileName == null){
                if(path != null){
                    profileName = (new File(path)).getName();
                }else{
                    profileName = "profile";
                }
            }
            // The text after the last dot is stripped only when that dot is not the first
            // character; for example, "hiking.profile" becomes "hiking".
            int point = profileName.lastIndexOf(".");
            if(point > 0){
                profileName = profileName.substring(0, point);
            }
            // The name is suffixed until it is unused; for example, "hiking" becomes "hiking_2"
            // and then "hiking_2_2".
            while(ProfileManager.getProfileNames().contains(profileName)){
                profileName += "_2";
            }
            // If profile creation fails, an error toast is shown and nothing is imported.
            if(!ProfileManager.createProfile(Aplicacion.instance.settings.profileName, profileName)){
                Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
                return;
            }
        }
        SharedPreferences.Editor editor = ProfileUtils.getProfilePrefs(profileName).edit();
        for (String line : lines){
            String trim = line.trim();
            int kt = trim.indexOf("|:|");
            int vt = trim.indexOf("|-|");
            // kt > 0 requires a non-empty key. The type letter is the one character just before
            // "|-|" and the value is everything after it. For gps|:|b|-|true, kt=3 and vt=7, so t
            // is "b" and v is "true".
            if (kt > 0 && vt > kt){
                String k = trim.substring(0, kt);
                String t = trim.substring(vt - 1,vt);
                String v =  trim.substring(vt+3);
                try {
                    switch (t){
                        case "s":
                            // Drops the first and last characters, which are the quotes added on
                            // export; a value shorter than two characters throws and is skipped.
                            String cv = v.substring(1, v.length()-1);
                            editor.putString(k, cv);
                            break;
                        case "l":
                            editor.putLong(k, Long.parseLong(v));
                            break;
                        case "i":
                            editor.putInt(k, Integer.parseInt(v));
                            break;
                        case "b":
                            editor.putBoolean(k, Boolean.parseBoolean(v));
                            break;
                        case "f":
                            editor.putFloat(k, Float.parseFloat(v));
                            break;
                        case "o":
                            editor.putStringSet(k, parseStringSet(v));
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // All parsed values are committed together, and the success toast is shown even when some
        // lines were skipped.
        editor.apply();
        Aplicacion.instance.showToastResourceOnMain( R.string.import_ok_profile, 0, 3);
    }

    public static File prefsDir;

    /**
     * Null-safe comparison with the current profile name: returns true when the two differ, and
     * two nulls count as equal.
     */
    public static boolean isDifferentProfile(String target) {
        if (target != null) return !target.equals(Aplicacion.instance.settings.profileName);
        return Aplicacion.instance.settings.profileName != null;
    }

    /**
     * The active profile name is stored under "perfil" in the "Perfil_OM" file; when it is absent,
     * "default" is used.
     */
    public static String getCurrentProfile() {
        String profile = Aplicacion.instance.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).getString("perfil", null);
        return profile == null ? "default" : profile;
    }

    public static void loadFirstTimeFlags(AppSettings settings) {
        SharedPreferences prefs = Aplicacion.instance.getSharedPreferences("Ft", Context.MODE_PRIVATE);
        // The first-run flag defaults to true when unset; on update flavors the last check time
        // defaults to now, and firstTimeExtra is cleared.
        settings.firstTime = prefs.getBoolean("first_time10.7.6", true);
        if (BuildFlags.updateFlavor || BuildFlags.updateFlavorPlus) {
            settings.lastUpdateCheck = prefs.getLong("l_upd_ft", System.currentTimeMillis());
            settings.cltlEnabled = prefs.getBoolean("c_l_t_l", true);
            settings.firstTimeExtra = false;
        }
    }

    /**
     * Caches in prefsDir the first existing candidate, checking the /dbdata path before the app
     * data directory's shared_prefs. If neither exists it returns null and leaves the cache unset,
     * so the next call checks again.
     */
    public static File getPrefsDir() {
        if (prefsDir != null) {
            return prefsDir;
        }
        Context context = Aplicacion.instance;
        String packageName = context.getPackageName();
        String dataDir = context.getApplicationInfo().dataDir;

        File dbdataPrefsDir = new File("/dbdata/databases/" + packageName + "/shared_prefs/");
        if (dbdataPrefsDir.exists()) {
            prefsDir = dbdataPrefsDir;
        } else {
            File standardPrefsDir = new File(dataDir, "/shared_prefs/");
            if (standardPrefsDir.exists()) {
                prefsDir = standardPrefsDir;
            }
        }
        return prefsDir;
    }

    public static SharedPreferences getProfilePrefs(String profileName) {
        // null, "default" and "om_default_preferences" all resolve to one file; when that file is
        // missing it is created from the package's _preferences file.
        if (profileName == null || profileName.equals("default") || profileName.equals("om_default_preferences")) {
            if (!new File(getPrefsDir(), "om_default_preferences.xml").exists()) {
                ProfileManager.createProfile(Aplicacion.instance.getPackageName() + "_preferences", "om_default_preferences");
            }
            return Aplicacion.instance.getSharedPreferences("om_default_preferences", Context.MODE_PRIVATE);
        }
        // Any other name gets its file created with a null source profile when the .xml file is
        // missing.
        if (!new File(getPrefsDir(), profileName + ".xml").exists()) {
            ProfileManager.createProfile(null, profileName);
        }
        return Aplicacion.instance.getSharedPreferences(profileName, Context.MODE_PRIVATE);
    }

    /** The package's own default preferences file, where settings lived before profiles. */
    public static SharedPreferences getMainPreferences() {
        return Aplicacion.instance.getSharedPreferences(Aplicacion.instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPrefs() {
        return Aplicacion.instance.getSharedPreferences(".def_app", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getProfileEditor(String profileName) {
        return getProfilePrefs(profileName).edit();
    }

    public static SharedPreferences.Editor getDefaultEditor() {
        return getDefaultPrefs().edit();
    }

    /**
     * Clears the shared image disk cache and then posts ProfileChangedEvent on the event bus.
     */
    public static void postProfileChange() {
        ImageDiskCache.getShared().clearCache(null);
        Aplicacion.instance.eventBus.post(new ProfileChangedEvent());
    }

    /**
     * The profile name is resolved first so that the matching preferences file is read. The UI
     * mode flags come from the LOCALE file, and the locale is applied before SettingsLoader reads
     * the remaining settings. Finally, the chosen locale is written back to the LOCALE file.
     */
    public static void loadProfileSettings() {
        Aplicacion app = Aplicacion.instance;
        app.settings.profileName = getCurrentProfile();

        SharedPreferences profilePrefs = getProfilePrefs(app.settings.profileName);
        SharedPreferences localePrefs = app.getSharedPreferences("LOCALE", Context.MODE_PRIVATE);

        app.settings.dummiesUi = BuildFlags.forcesDummies || localePrefs.getBoolean("ui_dummies", false);
        // Dummies mode forces lite, and unify needs lite off; for example, dummiesUi true gives
        // liteUi true and therefore unifyUi false.
        app.settings.liteUi = app.settings.dummiesUi || ((BuildFlags.updateFlavorPlus || BuildFlags.updateFlavor || BuildFlags.allowsLite) && localePrefs.getBoolean("ui_lite", false));
        app.settings.unifyUi = BuildFlags.allowsUnify && !app.settings.liteUi && localePrefs.getBoolean("ui_unify", true);
        app.settings.appLocale = profilePrefs.getString("app_locale", "--");

        LocaleResolver.resolveLocale(Aplicacion.instance, true, profilePrefs.getBoolean("sm_loc_nb", true));
        LocaleContextWrapper.wrapWithLocale(Aplicacion.instance);

        app.settings.decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        app.settings.buggiEnabled = profilePrefs.getBoolean("buggi", false);

        // A set do_drv_bk flag schedules a delayed backup at load time; this key is never
        // exported.
        if (profilePrefs.getBoolean("do_drv_bk", false)) {
            DriveWorker.scheduleDelayedBackup();
        }

        new SettingsLoader().loadAll(profilePrefs);
        localePrefs.edit().putString("locale", app.settings.appLocale).apply();
    }

    public static void setProfile(String profileName) {
        Aplicacion app = Aplicacion.instance;
        app.settings.profileName = profileName;
        // A null name is persisted and used for directories as "default", while
        // settings.profileName keeps the null.
        app.getSharedPreferences("Perfil_OM", Context.MODE_PRIVATE).edit().putString("perfil", profileName == null ? "default" : profileName).apply();

        AppDirectoryDefaults.initDirectories(profileName == null ? "default" : profileName);
        // The cache clear and change event run later on the worker pool, not before setProfile
        // returns.
        Aplicacion.instance.getWorkerPool().submit(() -> ProfileUtils.postProfileChange());
    }
}
