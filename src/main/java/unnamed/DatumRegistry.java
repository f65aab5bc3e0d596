/*
 * Keeps a list of map datums and resolves datum references to entries in it. The list holds the
 * datums read by DatumReader followed by the custom ones from DatumTable. It is built on first use
 * by findDatum, getDatums or getDatumIndex, and rebuilt by reloadDatums and clearPrefsAndReload.
 * References are "name:description" strings, found as values in the "Datums" SharedPreferences
 * file or in the Ozi2Orux.txt asset mapping. resolveDatum picks the source, and parseDatum and
 * findDatum turn the spec into a Datum.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class DatumRegistry {
    /**
     * Checked in findDatum before the list is touched, so a WGS 84 match never triggers
     * loadDatums.
     */
    public static final Datum wgs84 = new Datum.Wgs84();
    public static Datum[] datums = null;
    public static HashMap<String, String> oziMappings;

    public static void storePref(String key, String value) {
        Aplicacion.instance.getSharedPreferences("Datums", 0).edit().putString(key, value).apply();
    }

    /**
     * Only the first two colon-separated fields are used, e.g. "A:B:C" looks up name A,
     * description B. A spec without both fields falls back to wgs84, including "A:" because split
     * drops trailing empty strings.
     */
    public static Datum parseDatum(String spec) {
        String[] parts = spec.split(":");
        return parts.length < 2 ? wgs84 : findDatum(parts[0], parts[1]);
    }

    /**
     * Both fields must match exactly (case-sensitive). The first match in list order wins, and the
     * result is null when nothing matches.
     */
    public static Datum findDatum(String name, String description) {
        if (wgs84.name.equals(name) && wgs84.description.equals(description)) {
            return wgs84;
        }
        if (datums == null) {
            loadDatums();
        }
        for (Datum datum : datums) {
            if (datum.name.equals(name) && datum.description.equals(description)) {
                return datum;
            }
        }
        return null;
    }

    public static Datum[] getDatums() {
        if (datums == null) {
            loadDatums();
        }
        return datums;
    }

    /**
     * With place 0, source is used as a key into the Datums preferences, and "WGS 84"
     * short-circuits. Any other place uses the Ozi mapping, which is loaded on first use. Null
     * means no mapping exists. A mapping whose value lacks a colon still yields wgs84 through
     * parseDatum.
     */
    public static Datum resolveDatum(String source, int place) {
        String spec;
        if (place == 0) {
            if ("WGS 84".equals(source)) {
                return wgs84;
            }
            spec = (String) getAllPrefs().get(source);
            return spec == null ? null : parseDatum(spec);
        } else {
            if (oziMappings == null) {
                loadOziMappings();
            }
            spec = oziMappings.get(source);
            return spec == null ? null : parseDatum(spec);
        }
    }

    public static Map getAllPrefs() {
        return Aplicacion.instance.getSharedPreferences("Datums", 0).getAll();
    }

    public static String getPref(String key) {
        return Aplicacion.instance.getSharedPreferences("Datums", 0).getString(key, (String) null);
    }

    /**
     * Returns the position in getDatums order. A missing preference reads as "" and splits into
     * one part, so it returns 0, as do malformed or unmatched values. 0 therefore means both
     * "default" and "first entry".
     */
    public static int getDatumIndex(String pref) {
        String prefValue = Aplicacion.instance.getSharedPreferences("Datums", 0).getString(pref, "");
        String[] parts = prefValue.split(":");
        if (parts.length < 2) {
            return 0;
        }
        if (datums == null) {
            loadDatums();
        }
        Datum[] allDatums = datums;
        for (int i = 0; i < datums.length; i++) {
            if (allDatums[i].name.equals(parts[0]) && allDatums[i].description.equals(parts[1])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * If the reader fails to open or read, or returns null, the native part stays empty but custom
     * datums are still appended after it. close runs in the finally block even when open threw.
     */
    public static void loadDatums() {
        DatumReader reader = new DatumReader();
        Datum[] nativeDatums = new Datum[0];

        try {
            reader.open();
            Datum[] readDatums = reader.read();
            if (readDatums != null) {
                nativeDatums = readDatums;
            }
        } catch (Exception e) {
        } finally {
            reader.close();
        }

        ArrayList<Datum> allDatums = new ArrayList<>(Arrays.asList(nativeDatums));
        allDatums.addAll(Arrays.asList(DatumTable.readCustomDatums()));
        datums = allDatums.toArray(new Datum[0]);
    }

    /**
     * Lines starting with "#" are skipped. Other lines are split on "|" and kept only with exactly
     * two fields, and a later duplicate key overwrites an earlier one. Any read error, including
     * the exception from trimming the first line of an empty file, ends loading with whatever was
     * put so far.
     */
    public static void loadOziMappings() {
        oziMappings = new HashMap<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Aplicacion.instance.getAssets().open("Ozi2Orux.txt")))) {
            String line = br.readLine().trim();

            while (line != null) {
                if (!line.startsWith("#")) {
                    String[] mapping = line.trim().split("\\|");
                    if (mapping.length == 2) {
                        oziMappings.put(mapping[0], mapping[1]);
                    }
                }

                line = br.readLine();
            }
        } catch (Exception e) {
        }
    }

    public static boolean reloadDatums() {
        loadDatums();
        return true;
    }

    /**
     * A failure while clearing is swallowed, and the list is rebuilt either way; the result is
     * always true.
     */
    public static boolean clearPrefsAndReload() {
        try {
            Aplicacion.instance.getSharedPreferences("Datums", 0).edit().clear().apply();
        } catch (Exception e) {
        }
        loadDatums();
        return true;
    }

    /**
     * Stores the current datum's name and description under the given profile's preference keys.
     */
    public static void saveDatumPrefs(String profile) {
        Datum currentDatum = MapSource.getCurrentConfig();
        SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(profile);
        editor.putString("datum_nombre", currentDatum.name);
        editor.putString("datum_region", currentDatum.description);
        editor.apply();
    }
}
