/*
 * Builds the six top-level checkable menu entries: sensors, tracks, waypoints, maps, map overlays
 * and map tools. Each entry fills its children lazily the first time onSelect finds them empty,
 * sets marked when it does so, and then refreshes the enabled flags of the children whose
 * availability can change. Checkable children get a MenuAction whose isChecked reads live state
 * from the app settings, the route tracker, the offline switch or the activity, so their check
 * marks follow that state rather than a stored value.
 */
package unnamed;

import unnamed.MenuLib.CheckableItem;
import unnamed.MenuLib.MenuItem2;
import com.mapbox.common.OfflineSwitch;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.Activity3DMapbox;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public class NavigationMenu {
    /**
     * Filled once in the constructor and never replaced; the anonymous entries keep references to
     * activity and selTrackId.
     */
    public final MenuLib.CheckableItem[] items;

    public NavigationMenu(MiSherlockFragmentActivity activity, long selTrackId) {
        items = new MenuLib.CheckableItem[] {
            new MenuLib.CheckableItem(R.id.nav_sensors, activity.getString(R.string.qa_sensores)) {
                // Null until buildItems runs; onSelect builds first, so the later assignment never
                // sees null.
                public MenuLib.MenuItem2 extGpsItem;

                @Override
                public void onSelect() {
                    // children doubles as the built flag: an empty list triggers one build, and
                    // later selects only refresh flags.
                    if (children.isEmpty()) {
                        buildItems();
                    }
                    // Re-read on every select, so the external GPS entry follows the current
                    // setting.
                    extGpsItem.enabled = Aplicacion.instance.settings.extGpsAvailable;
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }

                private void buildItems() {
                    // marked is set on the first build and never cleared in this class.
                    marked = true;
                    extGpsItem = new MenuLib.MenuItem2(R.id.nav_ext_gps, R.drawable.botones_gps_ext, activity.getString(R.string.qa_trk_gps_ext3));
                    extGpsItem.setAction(new MenuLib.MenuAction(activity, R.id.nav_ext_gps) {
                        @Override
                        public boolean isChecked() {
                            AppSettings s = Aplicacion.instance.settings;
                            // Checked only when external GPS use is turned on and it is also
                            // active; either flag false leaves it unchecked.
                            return s.useExtGps && s.extGpsActive;
                        }
                    });
                    children.add(extGpsItem);
                }
            },

            new MenuLib.CheckableItem(R.id.nav_traks, activity.getString(R.string.pref_tracks)) {
                public MenuLib.MenuItem2 playRouteItem;

                @Override
                public void onSelect() {
                    if (children.isEmpty()) {
                        buildItems();
                    }
                    // selTrackId is fixed at construction, so the route tracker check is what lets
                    // this change between selects; any id of 0 or more counts as a selected track.
                    playRouteItem.enabled = selTrackId > -1 || RouteTracker.getInstance().hasCurrentRoute();
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }

                private void buildItems() {
                    marked = true;
                    // Gets no MenuAction, unlike the checkable children elsewhere.
                    playRouteItem = new MenuLib.MenuItem2(R.id.button_play_route, R.drawable.botones_play, activity.getString(R.string.qa_play_route), activity.getString(R.string.qa_play_route_sum));
                    children.add(playRouteItem);
                }
            },

            new MenuLib.CheckableItem(R.id.nav_wpts, activity.getString(R.string.waypoints)) {
                @Override
                public void onSelect() {
                    // No enabled flags to refresh, so selecting only triggers the one-time build.
                    if (children.isEmpty()) buildItems();
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }

                private void buildItems() {
                    marked = true;
                    // Each of the three waypoint toggles is created, given an action that reads
                    // one activity getter, and appended in turn; the same item variable is reused
                    // for each.
                    MenuLib.MenuItem2 item = new MenuLib.MenuItem2(R.id.nav_show_names, R.drawable.botones_crear_wpt, activity.getString(R.string.qa_show_names), activity.getString(R.string.qa_show_names_sum));
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_show_names) {
                        @Override
                        public boolean isChecked() {
                            // The cast assumes the activity passed to the constructor is an
                            // Activity3DMapbox; any other activity type makes this check throw
                            // ClassCastException.
                            return ((Activity3DMapbox) activity).isShowNames();
                        }
                    });
                    children.add(item);

                    // Overlap and clustering reuse one icon; both remain separate actions with
                    // their own ids.
                    item = new MenuLib.MenuItem2(R.id.nav_allow_overlap, R.drawable.botones_cluster, activity.getString(R.string.qa_allow_overlap), activity.getString(R.string.qa_allow_overlap_sum));
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_allow_overlap) {
                        @Override
                        public boolean isChecked() {
                            return ((Activity3DMapbox) activity).isAllowOverlap();
                        }
                    });
                    children.add(item);

                    item = new MenuLib.MenuItem2(R.id.nav_clusterize, R.drawable.botones_cluster, activity.getString(R.string.pref_wp_clus), activity.getString(R.string.pref_wp_clus_sum));
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_clusterize) {
                        @Override
                        public boolean isChecked() {
                            return ((Activity3DMapbox) activity).isCluster();
                        }
                    });
                    children.add(item);
                }
            },

            new MenuLib.CheckableItem(R.id.nav_maps, activity.getString(R.string.pref_mapas)) {
                public MenuLib.MenuItem2 offlineItem;

                @Override
                public void onSelect() {
                    if (children.isEmpty()) {
                        buildItems();
                    }
                    offlineItem.enabled = true;
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }

                private void buildItems() {
                    marked = true;
                    // The move-map entry has no action and no field, so later selects never touch
                    // it.
                    children.add(new MenuLib.MenuItem2(R.id.nav_move_map, R.drawable.botones_mover_a, activity.getString(R.string.qa_move_map2)));

                    // Each action is bound to its item when created, so reassigning the item
                    // variable does not affect the items already added.
                    MenuLib.MenuItem2 item = new MenuLib.MenuItem2(R.id.nav_rotate_dir, R.drawable.botones_modo_mapa, activity.getString(R.string.qa_rotate_dir), activity.getString(R.string.map_orientation));
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_rotate_dir) {
                        @Override
                        public boolean isChecked() {
                            return ((Activity3DMapbox) activity).isRotateDir();
                        }
                    });
                    children.add(item);

                    item = new MenuLib.MenuItem2(R.id.nav_show_dash, R.drawable.botones_tc, activity.getString(R.string.qa_show_dash), activity.getString(R.string.qa_show_dash_sum));
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_show_dash) {
                        @Override
                        public boolean isChecked() {
                            return ((Activity3DMapbox) activity).isShowDash();
                        }
                    });
                    children.add(item);

                    item = new MenuLib.MenuItem2(R.id.nav_def_puck, R.drawable.botones_arrow_up, activity.getString(R.string.qa_def_puck), activity.getString(R.string.qa_def_puck_sum));
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_def_puck) {
                        @Override
                        public boolean isChecked() {
                            return ((Activity3DMapbox) activity).isDefaultPuck();
                        }
                    });
                    children.add(item);

                    // This constructor takes string resource ids instead of resolved text, unlike
                    // most entries here.
                    offlineItem = new MenuLib.MenuItem2(R.id.button_mb_off, R.drawable.botones_bloquear, R.string.qa_mb_offline, R.string.qa_mb_offline_sum);
                    offlineItem.setAction(new MenuLib.MenuAction(activity, R.id.button_mb_off) {
                        @Override
                        public boolean isChecked() {
                            // Checked while the Mapbox stack is disconnected, so the mark shows
                            // offline mode.
                            return !OfflineSwitch.getInstance().isMapboxStackConnected();
                        }
                    });
                    children.add(offlineItem);
                }
            },

            new MenuLib.CheckableItem(R.id.nav_mapbox_maps, activity.getString(R.string.qa_over2)) {
                // All three are null until the first build; onSelect relies on buildItems running
                // before it touches them.
                public MenuLib.MenuItem2 addLayerItem, rmLayerItem, twLayerItem;

                @Override
                public void onSelect() {
                    if (children.isEmpty()) {
                        buildItems();
                    }
                    addLayerItem.enabled = true;
                    // Remove and tweak need an existing raster layer, so both follow
                    // hasRasterLayers while adding stays enabled.
                    rmLayerItem.enabled = ((Activity3DMapbox) activity).hasRasterLayers();
                    // Tweaking copies the remove flag, so this must come after the remove
                    // assignment.
                    twLayerItem.enabled = rmLayerItem.enabled;
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }

                private void buildItems() {
                    marked = true;
                    // Layer entries get no action, so only their enabled flags change between
                    // selects.
                    addLayerItem = new MenuLib.MenuItem2(R.id.nav_add_mb_layer, R.drawable.botones_capa_mb, activity.getString(R.string.qa_add_mb_layer), activity.getString(R.string.qa_add_mb_layer_sum));
                    children.add(addLayerItem);

                    rmLayerItem = new MenuLib.MenuItem2(R.id.nav_rm_mb_layer, R.drawable.botones_capa_menos_mb, activity.getString(R.string.qa_rm_mb_layer), activity.getString(R.string.qa_rm_mb_layer_sum));
                    children.add(rmLayerItem);

                    twLayerItem = new MenuLib.MenuItem2(R.id.nav_tw_mb_layer, R.drawable.botones_capas_tweak_mb, activity.getString(R.string.qa_tw_mb_layer), activity.getString(R.string.qa_tw_mb_layer_sum));
                    children.add(twLayerItem);

                    MenuLib.MenuItem2 item = new MenuLib.MenuItem2(R.id.nav_add_shadows, R.drawable.botones_add_shadows, R.string.qa_add_shadows3, R.string.qa_add_shadows3_sum);
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_add_shadows) {
                        @Override
                        public boolean isChecked() {
                            // Shadow and contour entries read app settings rather than the
                            // activity, so they need no cast.
                            return Aplicacion.instance.settings.addShadows;
                        }
                    });
                    children.add(item);

                    item = new MenuLib.MenuItem2(R.id.nav_contour, R.drawable.botones_relieve, R.string.qa_contour_lines2, R.string.qa_contour_lines2_sum);
                    item.setAction(new MenuLib.MenuAction(activity, R.id.nav_contour) {
                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.contourLines;
                        }
                    });
                    children.add(item);
                }
            },

            new MenuLib.CheckableItem(R.id.nav_maps_tools, activity.getString(R.string.map_tools)) {
            @Override
            public void onSelect() {
                // Only a build here; the viewshed entry has no flag that changes between selects.
                if (children.isEmpty()) {
                    buildItems();
                }
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            private void buildItems() {
                marked = true;
                children.add(new MenuLib.MenuItem2(R.id.nav_viewshed, R.drawable.botones_vewshed, activity.getString(R.string.qa_viewshed), activity.getString(R.string.qa_viewshed_sum)));
            }
        }};
    }

    /**
     * Returns the array itself, so callers that write into it change the menu.
     */
    public MenuLib.CheckableItem[] getItems() {
        return items;
    }
}
