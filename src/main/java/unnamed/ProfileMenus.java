/*
 * Builds the profile menu entry for the map activity, whose children are one checkable item per
 * stored profile name. Each selection reads the current names from ProfileManager and either
 * rebuilds the children or refreshes their check marks. actionItems and actionNames are kept
 * parallel to children, so that positions line up. A name is checked when ProfileUtils reports it
 * is not a different profile from the current one.
 */
package unnamed;

import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

public abstract class ProfileMenus {
    public static MenuLib.CheckableItem profileMenuItem(final ActivityMap2 host) {
        return new MenuLib.CheckableItem(R.id.nav_perf, 0, R.id.nav_perf_conf, 0, R.drawable.botones_configuracion, R.string.perfiles, true, null) {

            public MenuLib.MenuItem2[] actionItems;
            private ArrayList<String> actionNames;

            @Override
            public boolean isAvailable() {
                return true;
            }

            // The items are rebuilt only when the profile names change. Otherwise check marks are
            // refreshed by position, which assumes the names keep the same order.
            @Override
            public void onSelect() {
                ArrayList<String> names = ProfileManager.getProfileNames();
                int count = names.size();
                // On the first selection actionNames is null, so equals fails and the items are
                // built, even when there are no profiles.
                if (children.size() != count || !names.equals(actionNames)) {
                    rebuildItems(names);
                    return;
                }
                for (int index = 0; index < count; index++) {
                    String profileName = names.get(index);
                    actionItems[index].checked = !ProfileUtils.isDifferentProfile(profileName);
                }
            }

            public final void rebuildItems(ArrayList<String> profileNames) {
                children.clear();
                actionItems = new MenuLib.MenuItem2[profileNames.size()];
                // A copy is stored, so the next comparison sees these names even if the passed
                // list is changed later.
                actionNames = new ArrayList<>(profileNames);
                int index = 0;
                for (String profileName : profileNames) {
                    // Both built-in default names show the localized default label, while the raw
                    // name is still passed as the item's last argument.
                    String displayName = "default".equals(profileName) || "om_default_preferences".equals(profileName) ? host.getString(R.string.deff_prof) : profileName;
                    actionItems[index] = new MenuLib.MenuItem2(R.id.nav_perf, 0, 0, 0, 0, 0, displayName, !ProfileUtils.isDifferentProfile(profileName), profileName);
                    children.add(actionItems[index]);
                    index++;
                }
            }
        };
    }
}
