package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ProfileUtils {

    public static void clearLastMapPrefs(SharedPreferences prefs) {
        // Entries are copied into a list before iterating. The removals go through one editor and
        // are applied once at the end.
        MultitrackPrefs.sync(prefs);
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> key : new ArrayList<>(all.entrySet())) {
            String k = key.getKey();
            // Only the saved latitude, longitude and zoom keys are removed. Other keys starting
            // with ultimoMapa stay.
            if (k.startsWith("ultimoMapa_lat_")
                    || k.startsWith("ultimoMapa_lon_")
                    || k.startsWith("ultimoMapa_zoom_")) {
                editor.remove(k);
            }
        }
        editor.apply();
    }

    /**
     * Returns false for keys that must stay out of an exported profile. "user", "pass" and "email"
     * match anywhere in the key; the other rules match a prefix or the exact key.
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
        // Any 17-character value with ':' at index 2 is also skipped, whatever its key.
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
        // Quotes are paired in order and each pair's content is added. An unmatched last quote is
        // ignored, and empty input gives an empty set. For example, "a","b" gives {a, b}.
        int index = 0;
        Set set = new java.util.LinkedHashSet();
        while (true){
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

    public static int compareByKey(Map.Entry<String, ?> o1, Map.Entry<String, ?> o2){
        return o1.getKey().compareTo(o2.getKey());
    }

    public static void shareFile(Uri uri){
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        intentShareFile.setType("text/plain");
        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI.
        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Aplicacion.instance.startActivity(intentShareFile);
    }

    public  static   String joinQuoted(Set<String> set){
        return set.stream().map(s -> quote(s)).collect(Collectors.joining(","));
    }

    /**
     * Writes one line per key as key|:|type|-|value. Type letters are s, b, i, l, f and o; Sets
     * and any other type use o. Strings are quoted, and sets become comma-separated quoted items.
     * Example: zoom|:|i|-|12.
     */
    public static void exportProfile(SharedPreferences prefsObj, String profileName){
        Map<String, ?> all = prefsObj.getAll();
        Map<String, Object> prefs = new HashMap<>(all);
        StringBuilder sb = new StringBuilder();
        ArrayList<Map.Entry<String, ?>> entries = new ArrayList<>(prefs.entrySet());
        // Sorting by key gives a stable line order between exports.
        Collections.sort(entries, (o1, o2) -> compareByKey(o1, o2));
        for (Map.Entry<String, ?> entry : entries) {
            String k = entry.getKey();
            Object value = entry.getValue();
            if(!isExportableKey(k,value.toString()))
                continue;
            sb.append(k);
            sb.append("|:|");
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
        // The whole text is UTF-8 Base64-encoded, which importProfile reverses.
        FileUtils.writeBytes(file, Base64.encode(sb.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        Uri uri;
        try {
            // getUriForFile fails if the file lies outside the provider's configured paths. In
            // that case an error toast is shown and nothing is shared.
            uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", file);
        } catch (Exception e){
            e.printStackTrace();
            Aplicacion.instance.showToastResourceOnMain(R.string.error, 1, 3);
            return;
        }
        Uri finalUri = uri;
        // Sharing starts an activity, so it is posted to the main thread.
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

    /**
     * With toCurrent, lines are written into the current profile. Otherwise a new profile is
     * created from the current one and filled.
     */
    public static void importProfile(String profileName, Uri uri, boolean toCurrent){
        String encoded = FileUtils.readUriText(uri);
        byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
        String[] lines =  new String(decoded).split("\n");
        if(toCurrent){
            profileName = Aplicacion.instance.settings.profileName;
        }else{
            String path = MediaPathResolver.getPath(Aplicacion.instance, uri);
            if(profileName == null){
                if(path != null){
                    profileName = (new File(path)).getName();
                }else{
                    profileName = "profile";
                }
            }
            // The extension is stripped only when the dot is not the first character, so ".x"
            // stays as it is.
            int point = profileName.lastIndexOf(".");
            if(point > 0){
                profileName = profileName.substring(0, point);
            }
            // "_2" is appended until the name is unused, for example "a", then "a_2", then
            // "a_2_2".
            while(ProfileManager.getProfileNames().contains(profileName)){
                profileName += "_2";
            }
            if(!ProfileManager.createProfile(Aplicacion.instance.settings.profileName, profileName)){
                Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
                return;
            }
        }
        SharedPreferences.Editor editor = ProfileUtils2.getProfilePrefs(profileName).edit();
        for (String line : lines){
            String trim = line.trim();
            int kt = trim.indexOf("|:|");
            int vt = trim.indexOf("|-|");
            // Lines without both markers, or with an empty key, are skipped.
            if (kt > 0 && vt > kt){
                String k = trim.substring(0, kt);
                // The type letter is the single character just before "|-|".
                String t = trim.substring(vt - 1,vt);
                String v =  trim.substring(vt+3);
                try {
                    switch (t){
                        case "s":
                            // Drops the first and last character, which are the quotes added on
                            // export.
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
        editor.apply();
        Aplicacion.instance.showToastResourceOnMain( R.string.import_ok_profile, 0, 3);
    }
}
