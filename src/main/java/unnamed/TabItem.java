package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the trip computer: its type (0 dashboard, 1 graph, 2 compass, 3 second compass,
 * 4 waypoints, 5 info panel, 6 sky view, 7 map, 8 turn navigation, 9 track chart), label, icon,
 * place in the tab bar and whether it is shown. The order and the shown flags are kept in the
 * default preferences as "type,active;type,active;...".
 */
public class TabItem {
    public static final String PREF_KEY = "__tc_tabs";
    private static final int[] LABELS = {R.string.tab_dashboard, R.string.tab_graph, R.string.tab_compass,
            R.string.tab_compass2, R.string.tab_waypoints, R.string.tab_info, R.string.tab_sky, R.string.tab_map,
            R.string.tab_turns, R.string.tab_chart};
    private static final int[] ICONS = {R.drawable.botones_side_dash, R.drawable.botones_gps_status, R.drawable.compass,
            R.drawable.compass, R.drawable.botones_list_wpt, R.drawable.botones_bar_wpt, R.drawable.botones_dshsky,
            R.drawable.botones_mapas, R.drawable.botones_navegacion_wpt, R.drawable.botones_wpt_track};

    public final int type;
    public final String label;
    public final int iconRes;
    public boolean active;
    public int position;

    public TabItem(int type, boolean active, int position) {
        this.type = type;
        this.label = com.obdera.oruxmaps.Aplicacion.instance.getString(LABELS[type]);
        this.iconRes = ICONS[type];
        this.active = active;
        this.position = position;
    }

    /** Every page, shown, in type order. */
    public static TabItem[] getDefaultTabs() {
        TabItem[] tabs = new TabItem[LABELS.length];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = new TabItem(i, true, i);
        }
        return tabs;
    }

    /**
     * The saved order and flags; pages missing from the saved value (or all of them, when nothing
     * was saved or it cannot be read) follow, shown, in type order.
     */
    public static List<TabItem> getCurrentTabs() {
        List<TabItem> tabs = new ArrayList<>();
        boolean[] seen = new boolean[LABELS.length];
        String saved = ProfileUtils.getDefaultPrefs().getString(PREF_KEY, "");
        for (String entry : saved.split(";")) {
            String[] parts = entry.split(",");
            try {
                int type = Integer.parseInt(parts[0].trim());
                if (parts.length == 2 && type >= 0 && type < LABELS.length && !seen[type]) {
                    seen[type] = true;
                    tabs.add(new TabItem(type, Boolean.parseBoolean(parts[1].trim()), tabs.size()));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        for (int type = 0; type < LABELS.length; type++) {
            if (!seen[type]) {
                tabs.add(new TabItem(type, true, tabs.size()));
            }
        }
        return tabs;
    }

    public static void saveTabs(List<?> tabs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : tabs) {
            TabItem tab = (TabItem) o;
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(tab.type).append(',').append(tab.active);
        }
        SharedPreferences.Editor editor = ProfileUtils.getDefaultEditor();
        editor.putString(PREF_KEY, sb.toString()).apply();
    }
}
