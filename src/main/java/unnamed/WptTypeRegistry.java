/*
 * Keeps the catalogue of waypoint types and its lookups. loadTypes, run by the constructor and by
 * refresh, merges three sources: the built-in type names numbered from 1, a second resource set
 * with explicit ids and messages, and the entries read from customwpts.txt in the data directory.
 * The merged list is sorted and indexed by iconIndex and by name, and lookups that find nothing
 * return defaultType. getIconRes separately maps direction codes to drawables.
 */
package unnamed;

import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class WptTypeRegistry {

    /**
     * Twenty icons, matched to codes 1000 to 1019 by getIconRes.
     */
    public static final int[] directionIcons = {R.drawable.direction_turn_left,
            R.drawable.direction_turn_right, R.drawable.direction_continue,
            R.drawable.direction_uturn, R.drawable.direction_off_ramp_right,
            R.drawable.direction_off_ramp_left, R.drawable.direction_straight_right,
            R.drawable.direction_straight_left, R.drawable.direction_fork_straight,
            R.drawable.direction_roundabout1, R.drawable.direction_roundabout2,
            R.drawable.direction_roundabout3, R.drawable.direction_roundabout4,
            R.drawable.direction_roundabout5,
            R.drawable.direction_fork_slight_right, R.drawable.direction_fork_slight_left,
            R.drawable.direction_turn_slight_right, R.drawable.direction_turn_slight_left,
            R.drawable.direction_turn_sharp_right, R.drawable.direction_turn_sharp_left,};

    public static final int[] altDirectionIcons = {R.drawable.direction2_turn_left,
            R.drawable.direction2_turn_right, R.drawable.direction2_continue,
            R.drawable.direction2_uturn, R.drawable.direction2_off_ramp_right,
            R.drawable.direction2_off_ramp_left, R.drawable.direction2_straight_right,
            R.drawable.direction2_straight_left, R.drawable.direction2_fork_straight,
            R.drawable.direction2_roundabout_1, R.drawable.direction2_roundabout_2,
            R.drawable.direction2_roundabout_3, R.drawable.direction2_roundabout_4,
            R.drawable.direction2_roundabout_5, R.drawable.direction2_fork_slight_right,
            R.drawable.direction2_fork_slight_left, R.drawable.direction2_turn_slight_right,
            R.drawable.direction2_turn_slight_left, R.drawable.direction2_turn_sharp_right,
            R.drawable.direction2_turn_sharp_left,};

    /**
     * Sorted list that loadTypes replaces as a whole; typesById and typesByName index the same
     * entries.
     */
    public ArrayList types = new ArrayList();
    public android.util.SparseArray typesById = new android.util.SparseArray();
    public HashMap typesByName = new HashMap();
    public WaypointIcon defaultType;

    public WptTypeRegistry() {
        loadTypes();
    }

    public void refresh () {
        loadTypes();
    }

    /**
     * Codes 1000 to 1019 index directionIcons by cod - 1000, so 1003 gives the fourth icon,
     * direction_uturn; 38 and 15 give the depart and arrive icons; any other code returns 0.
     */
    public int getIconRes(int cod) {
        if (cod >= 1000 && cod < 1020) {
            return directionIcons[cod - 1000];
        }
        if (cod == 38) return R.drawable.direction_depart;
        if (cod == 15) return R.drawable.direction_arrive;
        return 0;
    }

    /**
     * An unknown id returns defaultType, so the result is never null once loadTypes has run.
     */
    public WaypointIcon getTypeById(int id) {
        WaypointIcon it = (WaypointIcon) typesById.get(id);
        if (it != null) return it;

        return defaultType;
    }

    public WaypointIcon getTypeByName(String name) {
        WaypointIcon it = (WaypointIcon) typesByName.get(name);
        if (it != null) return it;

        return defaultType;
    }

    public ArrayList getTypes() {
        return types;
    }

    public String[] getTypeNames() {
        int size = types.size();
        String[] ret = new String[size];
        for (int i = 0; i < size; i++) ret[i] = ((WaypointIcon) types.get(i)).name;
        return ret;
    }

    /**
     * Builds new collections in locals and assigns the fields only at the end, so a caller already
     * holding the old list keeps it unchanged; synchronized keeps two concurrent reloads from
     * interleaving.
     */
    public final synchronized void loadTypes() {
        ArrayList nTypes = new ArrayList();
        String[] names = Aplicacion.instance.getResources().getStringArray(R.array.entries_tipos_wpt);
        for (int i = 0; i < names.length; i++) {
            // Built-in types get ids 1 to n in array order, with 0 as the second constructor
            // argument. The names array must not be empty, because defaultType reads names[0].
            nTypes.add(new WaypointIcon(i + 1, 0, names[i], null, null, 0));
        }
        // The fallback uses id 0 and the first built-in name, and it is not added to the list or
        // to either map.
        defaultType = new WaypointIcon(0, 0, names[0], null, null, 0);


        int[] ids2 = Aplicacion.instance.getResources().getIntArray(R.array.entries_tipos_wpt_i2);
        String[] names2 = Aplicacion.instance.getResources().getStringArray(R.array.entries_tipos_wpt2);
        String[] msgs2 = Aplicacion.instance.getResources().getStringArray(R.array.entries_tipos_wpt2_msg);
        // The three arrays are parallel by index, so names2 and msgs2 must be at least as long as
        // ids2.
        for (int i = 0; i < ids2.length; i++) {
            nTypes.add(new WaypointIcon(ids2[i], 1, names2[i], msgs2[i], null, (float) .5));
        }
        CustomWptReader wr = new CustomWptReader();
        nTypes.addAll(wr.read(new File(Aplicacion.instance.settings.dataDir
                + "customwpts.txt")));

        // The order comes from the natural ordering of WaypointIcon.
        Collections.sort(nTypes);
        android.util.SparseArray nTypesById = new android.util.SparseArray();
        HashMap nTypesByName = new HashMap();
        // For a repeated name or iconIndex, the entry later in sorted order replaces the earlier
        // one in the HashMap and in the SparseArray, whose append falls back to put when keys do
        // not increase.
        for (Iterator it = nTypes.iterator(); it.hasNext(); ) {
            WaypointIcon st = (WaypointIcon) it.next();
            nTypesByName.put(st.name, st);
            nTypesById.append(st.iconIndex, st);
        }
        // Swap in the newly built data structures
        types = nTypes;
        typesById = nTypesById;
        typesByName = nTypesByName;

    }

    public WaypointIcon findType(String s) {
        return getTypeByName(s);
    }


}
