/*
 * Builds the Mapbox maps entry of the navigation menu as a checkable item. Its submenu of 3D view,
 * layer add, remove and tweak, download and offline actions is created on the first selection.
 * Each selection then enables or disables those items from the activity's current state, and the
 * entry is offered only in the full or pro edition.
 */
package unnamed;

import com.mapbox.common.OfflineSwitch;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public abstract class MapboxMenuFactory {
    public static MenuLib.CheckableItem createMapboxMenu(ActivityMap2 activity) {
        // The children are built lazily on the first onSelect.
        return new MenuLib.CheckableItem(R.id.nav_mapbox_maps,R.string.mapbox_maps) {

            // Holds the children whose enabled state onSelect recomputes.
            public MenuLib.MenuItem2 addLayerItem;
            public MenuLib.MenuItem2 removeLayerItem;
            public MenuLib.MenuItem2 tweakLayerItem;
            public MenuLib.MenuItem2 downloadItem;
            public MenuLib.MenuItem2 offlineItem;

            @Override
            public void onSelect() {
                // The item fields stay null until addItems runs, so onSelect must run before
                // they are used.
                if ( children.isEmpty()) {
                    addItems();
                }
                addLayerItem.enabled = activity.isMbPanelVisible();
                removeLayerItem.enabled = activity.hasMapboxLayers();
                // Tweak follows remove, so both need the map to already hold Mapbox layers.
                tweakLayerItem.enabled = removeLayerItem.enabled;
                // Download and offline follow add, which depends on the Mapbox panel being
                // visible.
                downloadItem.enabled = addLayerItem.enabled;
                offlineItem.enabled = addLayerItem.enabled;
            }

            @Override
            public boolean isAvailable() {
                // Outside these two build editions the entry is not offered.
                return BuildFlags.fullEdition|| BuildFlags.proEdition;
            }
            private void addItems() {
                // The inherited marked flag is set once, when the submenu is first built.
                marked = true;
                // The 3D view item has no field and is never disabled by onSelect.
                children.add(new MenuLib.MenuItem2(R.id.nav_tresde_new, R.drawable.botones_tresdn,R.string.tresde_view23, R.string.tresde_view23_sum,true));

                addLayerItem = new MenuLib.MenuItem2(R.id.nav_add_mb_layer, R.drawable.botones_capa_mb,R.string.qa_add_mb_layer, R.string.qa_add_mb_layer_sum);
                children.add(addLayerItem);
                removeLayerItem = new MenuLib.MenuItem2(R.id.nav_rm_mb_layer, R.drawable.botones_capa_menos_mb,R.string.qa_rm_mb_layer, R.string.qa_rm_mb_layer_sum);
                children.add(removeLayerItem);
                tweakLayerItem = new MenuLib.MenuItem2(R.id.nav_tw_mb_layer, R.drawable.botones_capas_tweak_mb,R.string.qa_tw_mb_layer, R.string.qa_tw_mb_layer_sum);
                children.add(tweakLayerItem);
                // Unlike its siblings, the download item gets strings already resolved by the
                // activity rather than resource ids.
                downloadItem = new MenuLib.MenuItem2(R.id.button_down_mb, R.drawable.botones_down, activity.getString(R.string.qa_down_map) , activity.getString(R.string.qa_down_map_sum));
                children.add(downloadItem);

                offlineItem = new MenuLib.MenuItem2(R.id.button_mb_off,R.drawable.botones_bloquear,R.string.qa_mb_offline,R.string.qa_mb_offline_sum);
                offlineItem.setAction( new MenuLib.MenuAction( activity, R.id.button_mb_off){
                    @Override
                    public boolean isChecked() {
                        // The offline item shows as checked whenever the Mapbox stack is not
                        // connected.
                        return !OfflineSwitch.getInstance().isMapboxStackConnected();
                    }
                });
                children.add(offlineItem);
            }

        };
    }

}
