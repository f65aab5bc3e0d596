/*
 * Builds the tools entry of the map screen's drawer as an anonymous CheckableItem. On selection it
 * fills its children once with map mode, night, track, clustering and voice items. It then sets
 * the enabled flags of three of those items from the current settings and from the logger's
 * current track. The toggle items read their checked state live from the application settings
 * through each action's isChecked, so that state needs no refresh here.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public abstract class ToolsMenuFactory {

    /**
     * Builds the tools drawer entry. Its child items are created on the first onSelect(), not here.
     */
    public static MenuLib.CheckableItem createToolsItem(ActivityMap2 activity) {
        return new MenuLib.CheckableItem(R.id.nav_tools, R.string.tweaks) {
            // Kept so onSelect can change their enabled flags; all three stay null until addItems
            // runs.
            public MenuLib.MenuItem2 deleteItem;
            public MenuLib.MenuItem2 nightItem;
            public MenuLib.MenuItem2 statsItem;

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void onSelect() {
                marked = true;
                // addItems must run before the flags below are written, because the three fields
                // are null until then; the empty check keeps repeated selections from adding
                // duplicates.
                if (children.isEmpty()) {
                    addItems();
                }
                // The manual night toggle is disabled while automatic night mode is on.
                nightItem.enabled = !Aplicacion.instance.settings.autoNightMode;
                boolean isRecording = false;
                boolean hasTrack = TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();
                MenuLib.MenuItem2 menuItem2 = deleteItem;
                // Clearing the track is enabled only when the track has at least one point and
                // keepTrack is off, so either an empty track or keepTrack being on disables it.
                if (!hasTrack || Aplicacion.instance.settings.keepTrack) {
                    isRecording = false;
                } else {
                    isRecording = true;
                }
                menuItem2.enabled = isRecording;
                // Statistics need only a non-empty track, regardless of keepTrack.
                statsItem.enabled = hasTrack;
            }

            private void addItems() {
                // The map mode item gets no action here.
                children.add(new MenuLib.MenuItem2(R.id.nav_map_mode, R.drawable.botones_modo_mapa, R.string.qa_map_mode2));

                MenuLib.MenuItem2 nightAutoItem = new MenuLib.MenuItem2(R.id.nav_twk_night_auto, R.drawable.botones_brillo_auto, R.string.pref_night_mode, R.string.pref_night_mode_sum, true);
                nightItem = new MenuLib.MenuItem2(R.id.nav_twk_night, R.drawable.botones_brillo, R.string.qa_twk_night2);
                nightItem.setAction(new MenuLib.MenuAction(activity, R.id.nav_twk_night) {
                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.nightMode;
                    }
                });
                // nightItem is added before nightAutoItem even though it is built second, so the
                // manual toggle appears above the automatic one.
                children.add(nightItem);

                nightAutoItem.setAction(new MenuLib.MenuAction(activity, R.id.nav_twk_night_auto) {
                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.autoNightMode;
                    }
                });
                children.add(nightAutoItem);

                deleteItem = new MenuLib.MenuItem2(R.id.nav_track_del, R.drawable.botones_borrar_tk, R.string.clean_track, R.string.clean_track_sum);
                children.add(deleteItem);

                statsItem = new MenuLib.MenuItem2(R.id.nav_track_stats, R.drawable.botones_stats_tk, R.string.track_stats2, R.string.track_stats_sum);
                children.add(statsItem);

                MenuLib.MenuItem2 clusterOn = new MenuLib.MenuItem2(R.id.button_cluster, R.drawable.botones_cluster, R.string.pref_wp_clus, R.string.pref_wp_clus_sum);
                clusterOn.setAction(new MenuLib.MenuAction(activity, R.id.button_cluster) {
                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.markerClustering;
                    }
                });
                children.add(clusterOn);

                MenuLib.MenuItem2 ttsOn = new MenuLib.MenuItem2(R.id.tts_on, R.drawable.botones_voice, R.string.tts_enable, R.string.tts_enable_sum2);
                ttsOn.setAction(new MenuLib.MenuAction(activity, R.id.tts_on) {
                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.ttsEnabled;
                    }
                });
                children.add(ttsOn);
            }
        };
    }
}
