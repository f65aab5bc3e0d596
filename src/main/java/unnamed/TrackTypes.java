package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Registry of the track types (id, name and icon).
 * <p>
 * It is filled from the built-in name/value string arrays, the per-type icon table
 * ({@link #ICONS}) and any custom types read from the {@code customtrktypes.txt} file
 * in the app data folder. It also provides icon/id/name lookups.
 */
public abstract class TrackTypes {
    /**
     * Icon for each built-in track type, in the order of the entries array.
     */
    public static final int[] ICONS = new int[]{R.drawable.workout, R.drawable.downhill_skiing, R.drawable.mountain_sky, R.drawable.cross_country_skiing, R.drawable.goldfish, R.drawable.hiking, R.drawable.mtb2, R.drawable.mountain, R.drawable.fast_bike2, R.drawable.run, R.drawable.sailing, R.drawable.kayaking, R.drawable.sprint, R.drawable.walking2, R.drawable.workout, R.drawable.driving, R.drawable.box_closed, R.drawable.paragliding, R.drawable.flight, R.drawable.motorcycle2, R.drawable.binocular, R.drawable.train, R.drawable.snowmobile, R.drawable.horse, R.drawable.roller_skating, R.drawable.snowshoeing, R.drawable.backpack, R.drawable.ice_skating, R.drawable.skateboarding, R.drawable.boat, R.drawable.offroad, R.drawable.camera, R.drawable.heart_broken, R.drawable.relax, R.drawable.carabiner, R.drawable.snowboarding, R.drawable.quad, R.drawable.canyoning, R.drawable.trekking2, R.drawable.paddle, R.drawable.electric_bike, R.drawable.nordic, R.drawable.swim, R.drawable.wheel};
    /**
     * Name-keyed lookup of every known type (built-in plus custom).
     */
    public static HashMap typeByName;
    /**
     * Id-keyed lookup of every known type (built-in plus custom).
     */
    public static SparseArray typeById;
    /**
     * Ordered list of every known type (built-ins first, then customs).
     */
    public static ArrayList types = new ArrayList();

    /**
     * Reloads the track type definitions.
     */
    public static void reload() {
        loadTypes();
    }

    /**
     * Returns the icon for the given type id, or {@code null} when the type is unknown
     * or has no icon defined.
     *
     * @param id   numeric track type id.
     * @param size icon size.
     * @return the icon or {@code null}.
     */
    public static Drawable getIcon(int id, int size) {
        // The lookups are loaded lazily on first use.
        if (typeById == null) loadTypes();
        Entry entry = (Entry) typeById.get(id);
        // An icon of 0 means there is no icon; all custom types have 0.
        if (entry != null && entry.icon != 0) {
            return IconUtil.getDrawable(entry.icon, size);
        }
        return null;
    }

    /**
     * Resolves the numeric id stored for the given type name, defaulting to {@code 0} when the
     * name is not recognised.
     *
     * @param name type name.
     * @return numeric track type id or {@code 0} if unknown.
     */
    public static int getIdByName(String name) {
        if (typeByName == null) loadTypes();
        Entry entry = (Entry) typeByName.get(name);
        return entry != null ? entry.id : 0;
    }

    /**
     * Resolves the name for the given numeric type id, falling back to the name of
     * id 0 when the id is not recognised.
     *
     * @param id numeric track type id.
     * @return type name.
     */
    public static String getNameById(int id) {
        if (typeById == null) loadTypes();
        Entry entry = (Entry) typeById.get(id);
        // This relies on the built-in values containing id 0, otherwise entry stays null.
        if (entry == null) { // not found: use id 0
            entry = (Entry) typeById.get(0);
        }
        return entry.name;
    }

    /**
     * Returns an immutable view of the ordered list of known track type definitions
     * (built-ins in the order of the source arrays, followed by any custom types).
     *
     * @return unmodifiable ordered list of {@code Entry} entries.
     */
    public static List getTypes() {
        if (typeById == null) loadTypes();
        return Collections.unmodifiableList(types);
    }

    /**
     * Position of the type with this id in {@link #getTypes()}, or -1 when unknown.
     */
    public static int indexOf(int id) {
        if (typeById == null) loadTypes();
        return types.indexOf(typeById.get(id));
    }

    /**
     * Fills every lookup collection afresh: the built-in entries from the name/value
     * arrays plus the custom types read from the app data folder.
     */
    public static synchronized void loadTypes() {
        // Fresh collections replace the old ones, so types removed from the custom file disappear
        // on reload.
        typeByName = new HashMap();
        typeById = new SparseArray();
        types = new ArrayList();

        Resources res = Aplicacion.instance.getResources();
        String[] typEntries = res.getStringArray(R.array.entries_tipos_track);
        String[] typValues = res.getStringArray(R.array.entries_val_tipos_track);
        // The entries and values arrays must be the same length and in the same order. Each value
        // must parse as an int, and ICONS must have at least as many items as the entries.
        for (int i = 0; i < typEntries.length; i++) {
            int id = Integer.parseInt(typValues[i]);
            Entry entry = new Entry(id, typEntries[i], ICONS[i]);
            // With duplicate names or ids, the later entry wins in the maps, but the list keeps
            // both.
            typeByName.put(typEntries[i], entry);
            typeById.put(id, entry);
            types.add(entry);
        }

        // Custom types load after built-ins, so a custom type with an existing name or id replaces
        // it in the lookups.
        loadCustomTypes();
    }


    /**
     * Reads custom track type definitions from the given file. Each valid line is expected to have
     * the form {@code id|name}; lines starting with {@code #}, empty lines, lines with fewer than
     * two fields and ids that are not numbers or are below 100000 are skipped. Custom entries carry no icon.
     *
     * @param print file to read; may not exist.
     * @return list of {@link Entry} (empty when the file does not exist or is invalid).
     */
    public static ArrayList readCustomTypes(File print) {
        ArrayList list = new ArrayList();
        if (print.exists()) {
            try (BufferedReader read = new BufferedReader(new InputStreamReader(new FileInputStream(print)))) {
                String line = "";
                while ((line = read.readLine()) != null) {
                    // The comment check runs before trimming, so a line with leading spaces before
                    // "#" is still parsed.
                    if (!line.startsWith("#") && !line.isEmpty()) {
                        // The pipe is escaped because split takes a regex. "100001|Canoe" gives id
                        // 100001 and name "Canoe". Any third field is ignored.
                        String[] fields = line.trim().split("\\|");
                        if (fields.length > 1) {
                            try {
                                // A space before the pipe, as in "100001 |x", fails parsing and
                                // the line is skipped.
                                int id = Integer.parseInt(fields[0]);
                                // Ids below 100000 are reserved; such lines are skipped.
                                if(id<100000) continue;
                                list.add(new Entry(id, fields[1], 0));
                            } catch (Exception e){}

                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    /**
     * Loads the custom track type definitions from {@code customtrktypes.txt} in the app data
     * folder, appending each parsed {@link Entry} to {@link #types} and registering it in
     * {@link #typeByName} / {@link #typeById}.
     */
    public static void loadCustomTypes() {
        File print = new File(Aplicacion.instance.settings.dataDir, "customtrktypes.txt");
        ArrayList<Entry> customTypes = readCustomTypes(print);
        for (Entry e : customTypes) {
            typeByName.put(e.name, e);
            typeById.put(e.id, e);
            types.add(e);
        }
    }


    /**
     * Writes the given list of type definitions to the specified file.
     * <p>
     * Each line is written as {@code id|name}, and an initial line starting with {@code #}
     * records the time of writing.
     *
     * @param print file to write.
     * @param list  list of types to persist.
     */
    public static void saveCustomTypes(File print, ArrayList list) {
        // The "#" header line is skipped as a comment when the file is read back. Only names
        // without "|" or line breaks, and ids of at least 100000, survive a round trip through
        // readCustomTypes.
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(SafFileHelper.openOutputStreamFor(Aplicacion.instance, print, false), "UTF-8"))) {
            out.write("#");
            out.write(String.valueOf(System.currentTimeMillis()));
            out.write("\n");
            for (Entry e : (ArrayList<Entry>) list) {
                out.write(String.valueOf(e.id));
                out.write("|");
                out.write(e.name);
                out.write("\n");
            }
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_file_no3, 1, 3);
        }
    }

    /**
     * A single track type definition: numeric id, name and icon.
     * Instances are immutable.
     */
    public static class Entry {
        public final int id;
        public final String name;
        public final int icon;

        public Entry(final int id, final String name, final int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }
}
