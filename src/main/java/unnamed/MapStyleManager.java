/*
 * Builds and caches three static arrays of map styles, namely all styles, non-VTM styles and VTM
 * styles, from built-in VTM names plus XML and zip files under the styles directory. list loads
 * them on first use, lookups resolve the profile's saved style path against one group and fall
 * back to that group's first entry, and MapStyle.saveSelection writes the choice back. Legends are
 * read from om_legends.txt as path|legend lines and rewritten on a worker thread. onEvent reloads
 * on the worker pool, throttling one event code.
 */
package unnamed;

import org.oscim.theme.ThemeFile;
import org.oscim.theme.VtmThemes;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

public class MapStyleManager {
    /**
     * Built-in VTM themes; each becomes a style whose name and path are this string, and the first
     * is the fallback VTM style.
     */
    public static final String[] STYLE_NAMES = {"vtm-default", "vtm-mapzen", "vtm-newtron", "vtm-openmaptiles", "vtm-osmagray", "vtm-osmarender", "vtm-tronrender", "vtm-biker", "vtm-motorider", "vtm-motorider dark"};

    public static MapStyle[][] styleGroups;

    /**
     * One shared instance, so every delayed post schedules a reload on the worker pool.
     */
    public final Runnable reloadTask = () -> {
        MapStyleManager.scheduleReload();
    };

    public long lastSaveRequest;

    public static void reloadMapStyles() {
        MapStyleManager.loadStyles();
    }

    /**
     * Skips lines starting with #; a line needs a bar to count, text after a second bar is
     * ignored, and only the first style whose path matches gets the legend. A missing file does
     * nothing, and read errors stop quietly, keeping legends already set.
     */
    public static void loadLegends(List<MapStyle> mapStyles) {
        File file = new File(Aplicacion.instance.settings.mapStylesDir, "om_legends.txt");
        if (!file.exists())
            return;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#"))
                    continue;
                String[] strings = line.split("\\|");
                if (strings.length > 1)
                    for (MapStyle mapStyle : mapStyles) {
                        if (strings[0].equals(mapStyle.path)) {
                            mapStyle.legend = strings[1];
                            break;
                        }
                    }
            }
        } catch (Exception ignored) {
        }

    }

    public static void saveLegendsAsync() {
        // The all-styles array is captured before handing off, so a later reload does not change
        // what is written; styles must already be loaded.
        MapStyle[] mapStyles = styleGroups[0];
        Aplicacion.instance.getWorkerPool().execute(() -> writeLegends(mapStyles));
    }

    public static void addStyleFile(ArrayList<MapStyle> list, File file) {
        if (!file.exists()) return;
        if (file.getName().toLowerCase(Locale.US).endsWith(".zip")) {
            addStylesFromZip(list, file);
        } else {
            String path = file.getAbsolutePath();
            String name = file.getName();
            // Strips the four-character .xml extension, so city.vtm.xml becomes city.vtm; files
            // reaching here from the scan end in .xml.
            name = name.substring(0, name.length() - 4);
            list.add(new MapStyle(name, path, path.toLowerCase().endsWith(".vtm.xml")));
        }
    }

    public static void addStylesFromZip(ArrayList<MapStyle> list, File file) {
        try {
            String filename = file.getAbsolutePath();
            for (String xmlEntry : (List<String>) ZipAssetLoader.listXmlEntries(new ZipInputStream(new FileInputStream(file)))) {
                MapStyle style = new MapStyle(xmlEntry.substring(0, xmlEntry.length() - 4), "zip://" + filename + "/" + xmlEntry, filename.toLowerCase().endsWith(".vtm.zip"));
                if (style.isVtm && style.path.contains("OruxMapsGP.vtm.zip")) {
                    style.legend = "https://styles.example/legend.html";
                }
                list.add(style);
            }
        } catch (Exception ignored) {
        }
    }

    public static MapStyle getMapsforgeStyle() {
        // With no saved value the null path matches the built-in default entry, whose path is
        // null.
        return findStyle(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("mapstyle", null), true);
    }

    public static MapStyle getActiveStyle() {
        if (ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("is_mf_thm", true))
            return getMapsforgeStyle();
        else return getVtmStyle();
    }

    public static MapStyle getVtmStyle() {
        // The fallback argument is computed on every call, which may trigger loading the styles.
        return findStyle(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("mf_vtm_th", findOruxGpStyleName()), false);
    }

    /**
     * Looks for the VTM style with a specific name inside a specific bundled zip; otherwise
     * returns vtm-default, which is also the path of the first built-in VTM style.
     */
    public static String findOruxGpStyleName() {
        MapStyle[] styles = list(false, true);
        for (MapStyle style : styles) {
            if (style.path.contains("OruxMapsGP.vtm.zip") && "vtm-OruxGP".equals(style.name))
                return style.path;
        }
        return STYLE_NAMES[0];

    }

    public static MapStyle getDefaultMapsforgeStyle() {
        // Index 0 of the non-VTM group is always the built-in default entry with a null path.
        return styleGroups[1][0];
    }

    public static MapStyle findStyle(String style, boolean isMapsforge) {
        MapStyle[] styles = list(isMapsforge, !isMapsforge);
        for (MapStyle mapStyle : styles) {
            // A null style matches only an entry with a null path, which exists only in the
            // non-VTM group.
            if ((mapStyle.path != null && mapStyle.path.equals(style)) || (style == null && mapStyle.path == null))
                return mapStyle;
        }

        // Fallbacks are the built-in default entry and the first built-in VTM name.
        return isMapsforge ? styleGroups[1][0] : styleGroups[2][0];
    }

    public static MapStyle[] getStylesFor(MapSource source, boolean isVtm) {
        if (source == null) return new MapStyle[0];
        boolean mf = source.isOfType(MapSource.MapType.MAPSFORGE);
        // VTM styles apply only when asked and the source is Mapsforge or MVT MBTiles; an MVT
        // MBTiles source with isVtm true gets the VTM group, and a Mapsforge source with isVtm
        // false gets the non-VTM group.
        boolean allowVtm = isVtm && (mf || source.isOfType(MapSource.MapType.MVT_MBTILES));
        return list(mf, allowVtm);
    }

    public static MapStyle[] list(boolean mf, boolean allowVtm) {
        // Loads synchronously on first call; both flags give all styles, one flag its group,
        // neither an empty array.
        if (styleGroups == null) loadStyles();
        return mf && allowVtm ? styleGroups[0] : mf ? styleGroups[1] : allowVtm ? styleGroups[2] : new MapStyle[0];
    }

    public static MapStyleManager getInstance() {
        return Holder.get();
    }

    public static void scanForStyles(ArrayList<MapStyle> result, File dir) {
        // Subdirectories are scanned first, so styles from deeper folders precede the folder's own
        // files; a null from listFiles is skipped.
        File[] subdirs = dir.listFiles(File::isDirectory);
        if (subdirs != null)
            for (File subdir : subdirs) {
                if (subdir.exists()) {
                    scanForStyles(result, subdir);
                }
            }
        File[] styleFiles = dir.listFiles(MapStyleManager::isStyleFile);
        if (styleFiles != null) {
            for (File styleFile : styleFiles) {
                addStyleFile(result, styleFile);
            }
        }
    }

    public static ThemeFile toThemeEnum(String styleName) {
        // Null and unknown names, vtm-default included, map to the default theme.
        if (styleName == null)
            return VtmThemes.DEFAULT;
        switch (styleName) {
            case "vtm-osmagray":
                return VtmThemes.OSMAGRAY;
            case "vtm-motorider":
                return VtmThemes.MOTORIDER;
            case "vtm-tronrender":
                return VtmThemes.TRONRENDER;
            case "vtm-mapzen":
                return VtmThemes.MAPZEN;
            case "vtm-newtron":
                return VtmThemes.NEWTRON;
            case "vtm-osmarender":
                return VtmThemes.OSMARENDER;
            case "vtm-biker":
                return VtmThemes.BIKER;
            case "vtm-openmaptiles":
                return VtmThemes.OPENMAPTILES;
            case "vtm-motorider dark":
                return VtmThemes.MOTORIDER_DARK;
            default:
                return VtmThemes.DEFAULT;

        }
    }

    public static String[] getStyleNames() {
        return STYLE_NAMES;
    }

    public static void loadStyles() {
        // Built-in names lead the VTM list, ahead of VTM files found on disk.
        List<MapStyle> onlineStyles = Stream.of(getStyleNames()).map(MapStyleManager::toVtmStyle).collect(Collectors.toList());
        File dir = new File(Aplicacion.instance.settings.mapStylesDir);
        ArrayList<MapStyle> allStyles = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            scanForStyles(allStyles, dir);
        }

        // groups: 0 = all styles, 1 = Mapsforge styles, 2 = VTM styles
        MapStyle[][] groups = new MapStyle[3][];
        List<MapStyle> offlineStyles = new ArrayList<>();
        // The built-in default entry takes index 0 of the non-VTM list, with its name from a
        // string resource and no path.
        offlineStyles.add(new MapStyle(Aplicacion.instance.getString(R.string.mf_default_theme), null, false));
        offlineStyles.addAll(allStyles.stream().filter(MapStyleManager::isLocalStyle).collect(Collectors.toList()));
        onlineStyles.addAll(allStyles.stream().filter(MapStyleManager::isOnlineStyle).collect(Collectors.toList()));
        List<MapStyle> anyStyles = new ArrayList<>(offlineStyles);
        anyStyles.addAll(onlineStyles);
        // The three arrays share these MapStyle objects, so legends loaded here show up in every
        // group.
        loadLegends(anyStyles);
        groups[0] = anyStyles.toArray(new MapStyle[0]);
        groups[1] = offlineStyles.toArray(new MapStyle[0]);
        groups[2] = onlineStyles.toArray(new MapStyle[0]);
        // The groups are filled in a local array and published with a single assignment at the
        // end.
        styleGroups = groups;
    }

    public static boolean isStyleFile(File pathname) {
        String filename = pathname.getName().toLowerCase(Locale.US);
        return filename.endsWith(".xml") || filename.endsWith(".zip");
    }

    public static MapStyle toVtmStyle(String name) {
        return new MapStyle(name, name, true);
    }

    public static boolean isLocalStyle(MapStyle style) {
        return !style.isVtm;
    }

    public static boolean isOnlineStyle(MapStyle style) {
        return style.isVtm;
    }

    public static void writeLegends(MapStyle[] styles) {
        File file = new File(Aplicacion.instance.settings.mapStylesDir, "om_legends.txt");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            for (MapStyle style : styles) {
                // The built-in default entry has no path and is skipped, as are styles without a
                // legend; the file is overwritten each time.
                if (style.path == null || style.legend == null) continue;
                bw.write(style.path);
                bw.write('|');
                bw.write(style.legend);
                bw.newLine();
            }
            bw.flush();
        } catch (Exception ignored) {
        }
    }

    public static void scheduleReload() {
        Aplicacion.instance.getWorkerPool().execute(MapStyleManager::reloadMapStyles);
    }

    public void onEvent(int event) {
        // Code 512 reloads at once on the worker pool.
        if (event == 512) {
            scheduleReload();
        }
        if (event == 8) {
            long now = System.currentTimeMillis();
            // throttle reloads triggered by frequent events
            synchronized (this) {
                // A request is accepted only when more than 1500 ms have passed since the last
                // accepted one, and it reloads 2000 ms later; events at 0, 1000 and 1600 ms give
                // two delayed reloads, as the one at 1000 is dropped.
                if (now - lastSaveRequest > 1500L) {
                    lastSaveRequest = now;
                    Aplicacion.instance.postDelayed(reloadTask, 2000L);
                }
            }
        }
    }

    /**
     * Class initialization of Holder creates the single instance returned by getInstance.
     */
    public abstract static class Holder {
        public static final MapStyleManager INSTANCE = new MapStyleManager();

        public static MapStyleManager get() {
            return INSTANCE;
        }
    }

    public static class MapStyle implements Serializable {
        public final String name;
        public final String path;
        public final boolean isVtm;
        public String legend;

        public MapStyle(String name, String path, boolean isVtm) {
            this.name = name;
            this.path = path;
            this.isVtm = isVtm;
        }

        public void saveSelection() {
            SharedPreferences.Editor e = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit();
            // apply persists in the background; the default entry stores a null path under
            // mapstyle, which getMapsforgeStyle maps back to that entry.
            e.putBoolean("is_mf_thm", !isVtm);
            e.putString(isVtm ? "mf_vtm_th" : "mapstyle", path);
            e.apply();
        }
    }

}
