/*
 * Builds the overlays group for the map activity's navigation menu as a CheckableItem. The group
 * fills its children on its first onSelect. On every onSelect, it enables the map-dependent items
 * according to whether the activity has an active map. Most items carry a MenuAction whose
 * isChecked reads either a flag in Aplicacion.instance.settings or a query on the activity. Some
 * actions form exclusive sets: slopes, relief and aspect; the plain and UTM grids; and the map and
 * DEM indexes. Before running its own action, each of these toggles any sibling in its set that is
 * currently on.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public abstract class OverlayMenus {

    /**
     * Each call returns a new group. The activity parameter is captured by the anonymous classes
     * and bound to every MenuAction created here.
     */
    public static MenuLib.CheckableItem buildOverlayItems(ActivityMap2 activity) {
        // The group's items are built lazily on the first onSelect, and the anonymous class keeps
        // the items whose enabled state onSelect updates.
        return new MenuLib.CheckableItem(R.id.nav_maps_overlays, R.string.qa_over2) {

            // These fields hold the items whose enabled flag onSelect sets. They stay null until
            // buildItems runs.
            public MenuLib.MenuItem2 tweakItem;
            public MenuLib.MenuItem2 shadowsItem;
            public MenuLib.MenuItem2 reliefItem;
            public MenuLib.MenuItem2 contourItem;
            public MenuLib.MenuItem2 slopesItem;
            public MenuLib.MenuItem2 aspectItem;
            public MenuLib.MenuItem2 tweakAlphaItem;

            @Override
            public boolean isAvailable() {
                // The group itself is offered whether or not a map is loaded; only its children
                // are disabled.
                return true;
            }

            @Override
            public void onSelect() {
                // Building on the first onSelect fills the item fields; without it the assignments
                // below would hit null fields.
                if (this.children.isEmpty()) {
                    buildItems();
                }
                // This is read on each selection, so the enabled flags follow the map state at the
                // moment the group is opened.
                boolean activeMap = activity.hasActiveMap();

                this.tweakAlphaItem.enabled = activeMap;
                // The overlay manager item stays enabled without an active map, unlike every other
                // item held in a field.
                this.tweakItem.enabled = true;
                this.slopesItem.enabled = activeMap;
                this.shadowsItem.enabled = activeMap;
                this.reliefItem.enabled = activeMap;
                this.contourItem.enabled = activeMap;
                this.aspectItem.enabled = activeMap;
            }

            public final void buildItems() {
                // The group is marked before any child is added.
                this.marked = true;

                this.tweakItem = new MenuLib.MenuItem2(R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak,
                        R.string.qa_overlay_mng, R.string.qa_overlay_tweak2_sum, true);
                // Items are appended in the order of these add calls, and that is their order in
                // the children list.
                this.children.add(this.tweakItem);

                this.shadowsItem = new MenuLib.MenuItem2(R.id.nav_add_shadows, R.drawable.botones_add_shadows,
                        R.string.qa_add_shadows3, R.string.qa_add_shadows3_sum);
                this.shadowsItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_add_shadows) {
                            @Override
                            public boolean isChecked() {
                                // The checked state is read from the shared settings each time it
                                // is asked for, not stored in the item.
                                return Aplicacion.instance.settings.shadowsOn;
                            }
                        });
                this.children.add(this.shadowsItem);

                // Relief and aspect are created before the slopes condition, whose run
                // toggles them, so their fields are set before any toggle can run.
                this.reliefItem = new MenuLib.MenuItem2(R.id.nav_add_relief, R.drawable.botones_relief,
                        R.string.qa_add_relief, R.string.qa_add_relief_sum);
                this.slopesItem = new MenuLib.MenuItem2(R.id.nav_add_slopes, R.drawable.botones_slopes,
                        R.string.qa_add_slopes, R.string.qa_add_slopes_sum);
                this.aspectItem = new MenuLib.MenuItem2(R.id.nav_add_aspect, R.drawable.botones_aspect,
                        R.string.qa_add_aspect, R.string.qa_add_aspect_sum);

                this.slopesItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_add_slopes) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.slopesOver;
                            }

                            // Any shown relief or aspect overlay is toggled before this one, so at
                            // most one of slopes, relief and aspect stays on. Keep these calls
                            // ahead of super.run.
                            @Override
                            public void run() {
                                // Example: with relief on and aspect off, choosing slopes calls
                                // reliefItem.toggle only and then runs its own action.
                                if (Aplicacion.instance.settings.reliefOver) {
                                    reliefItem.toggle();
                                }
                                if (Aplicacion.instance.settings.aspectOverlay) {
                                    aspectItem.toggle();
                                }
                                super.run();
                            }
                        });

                // Slopes is added before relief even though relief was created first, so the list
                // reads slopes, relief, aspect.
                this.children.add(this.slopesItem);

                this.reliefItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_add_relief) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.reliefOver;
                            }

                            @Override
                            public void run() {
                                // This mirrors the slopes action: any slopes or aspect overlay
                                // that is on is toggled before relief's own run.
                                if (Aplicacion.instance.settings.slopesOver) {
                                    slopesItem.toggle();
                                }
                                if (Aplicacion.instance.settings.aspectOverlay) {
                                    aspectItem.toggle();
                                }
                                super.run();
                            }
                        });

                this.children.add(this.reliefItem);

                this.aspectItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_add_aspect) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.aspectOverlay;
                            }

                            @Override
                            public void run() {
                                // Aspect follows the same pattern, toggling relief and slopes when
                                // their settings flags are set.
                                if (Aplicacion.instance.settings.reliefOver) {
                                    reliefItem.toggle();
                                }
                                if (Aplicacion.instance.settings.slopesOver) {
                                    slopesItem.toggle();
                                }
                                super.run();
                            }
                        });

                this.children.add(this.aspectItem);

                // The legend item gets no action and no field here, so onSelect does not touch its
                // enabled state.
                this.children.add(new MenuLib.MenuItem2(R.id.nav_aspect_legend, R.drawable.botones_layer_legend,
                        R.string.aspect_slope_legend));

                // This item is enabled only when there is an active map, through onSelect.
                this.tweakAlphaItem = new MenuLib.MenuItem2(R.id.nav_tweak_over, R.drawable.botones_layers,
                        R.string.tweak_alpha, R.string.qa_tweak_alpha_sum, true);
                this.children.add(this.tweakAlphaItem);

                this.contourItem = new MenuLib.MenuItem2(R.id.nav_contour, R.drawable.botones_relieve,
                        R.string.qa_contour_lines2, R.string.qa_contour_lines2_sum);
                // Contour lines are not part of any exclusive set; their checked state comes from
                // showContours.
                this.contourItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_contour) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.showContours;
                            }
                        });
                this.children.add(this.contourItem);

                // Both grid items are declared before either action is set. Each anonymous action
                // refers to the other local variable, which Java allows only after it is declared
                // and while it is effectively final.
                MenuLib.MenuItem2 gridItem = new MenuLib.MenuItem2(R.id.nav_add_grid, R.drawable.botones_grid,
                        R.string.qa_add_grid3);
                MenuLib.MenuItem2 gridUtmItem = new MenuLib.MenuItem2(R.id.nav_add_grid_utm,
                        R.drawable.botones_grid_utm, R.string.qa_add_grid_utm3, true);

                gridItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_add_grid) {
                            @Override
                            public boolean isChecked() {
                                // The grid state is queried from the activity rather than read
                                // from settings.
                                return ((ActivityMap2) this.activity).isGridShown();
                            }

                            @Override
                            public void run() {
                                // A UTM grid that is on is toggled before this action runs, so
                                // turning on one grid first toggles the other.
                                if (((ActivityMap2) this.activity).isUtmGridShown()) {
                                    gridUtmItem.toggle();
                                }

                                super.run();
                            }
                        });

                this.children.add(gridItem);

                gridUtmItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_add_grid_utm) {
                            @Override
                            public boolean isChecked() {
                                return ((ActivityMap2) this.activity).isUtmGridShown();
                            }

                            @Override
                            public void run() {
                                if (((ActivityMap2) this.activity).isGridShown()) {
                                    gridItem.toggle();
                                }

                                super.run();
                            }
                        });

                this.children.add(gridUtmItem);

                // The two index items are declared before their actions are set, as with the
                // grids, so each action can reach the other item.
                MenuLib.MenuItem2 mapIndexItem = new MenuLib.MenuItem2(R.id.nav_map_index, R.drawable.botones_mapaindex,
                        R.string.qa_map_index2, R.string.qa_map_index2_sum);
                MenuLib.MenuItem2 demIndexItem = new MenuLib.MenuItem2(R.id.nav_dem_index, R.drawable.botones_demindex,
                        R.string.qa_dem_index2, R.string.qa_dem_index2_sum);

                mapIndexItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_map_index) {
                            @Override
                            public boolean isChecked() {
                                return ((ActivityMap2) this.activity).isMapIndexShown();
                            }

                            @Override
                            public void run() {
                                // A DEM index that is on is toggled first, which makes the two
                                // index overlays exclusive in the same way as the grids.
                                if (((ActivityMap2) this.activity).isDemIndexShown()) {
                                    demIndexItem.toggle();
                                }

                                super.run();
                            }
                        });

                this.children.add(mapIndexItem);

                demIndexItem.setAction(
                        new MenuLib.MenuAction(activity, R.id.nav_dem_index) {
                            @Override
                            public boolean isChecked() {
                                return ((ActivityMap2) this.activity).isDemIndexShown();
                            }

                            @Override
                            public void run() {
                                // The map index is checked through the activity and toggled before
                                // the DEM index action runs.
                                if (((ActivityMap2) this.activity).isMapIndexShown()) {
                                    mapIndexItem.toggle();
                                }

                                super.run();
                            }
                        });

                this.children.add(demIndexItem);

                // The track item is added with no action and no field, so onSelect leaves its
                // enabled state as constructed.
                MenuLib.MenuItem2 trackItem = new MenuLib.MenuItem2(R.id.nav_track_over,
                        R.drawable.botones_crear_track, R.string.qa_tk_over, R.string.qa_tk_over_sum);
                this.children.add(trackItem);
            }

        };

    }
}
