package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public abstract class OverlayMenus {

    public static MenuLib.NavGroup buildOverlayItems(ActivityMap2 activity) {
        // The group's items are built lazily on the first refresh, and the anonymous class keeps
        // the items whose enabled state refresh updates.
        return new MenuLib.NavGroup(R.id.nav_maps_overlays, R.string.qa_over2) {

            public MenuLib.ActionItem tweakItem;
            public MenuLib.ActionItem shadowsItem;
            public MenuLib.ActionItem reliefItem;
            public MenuLib.ActionItem contourItem;
            public MenuLib.ActionItem slopesItem;
            public MenuLib.ActionItem aspectItem;
            public MenuLib.ActionItem tweakAlphaItem;

            @Override
            public boolean isExpandable() {
                return true;
            }

            @Override
            public void refresh() {
                // Building on the first refresh fills the item fields; without it the assignments
                // below would hit null fields.
                if (this.items.isEmpty()) {
                    buildItems();
                }
                // Items that act on the current map are disabled when no map is active; the tweak
                // item stays enabled regardless.
                boolean activeMap = activity.hasActiveMap();

                this.tweakAlphaItem.enabled = activeMap;
                this.tweakItem.enabled = true;
                this.slopesItem.enabled = activeMap;
                this.shadowsItem.enabled = activeMap;
                this.reliefItem.enabled = activeMap;
                this.contourItem.enabled = activeMap;
                this.aspectItem.enabled = activeMap;
            }

            public final void buildItems() {
                this.populated = true;

                this.tweakItem = new MenuLib.ActionItem(R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak,
                        R.string.qa_overlay_mng, R.string.qa_overlay_tweak2_sum, true);
                this.items.add(this.tweakItem);

                this.shadowsItem = new MenuLib.ActionItem(R.id.nav_add_shadows, R.drawable.botones_add_shadows,
                        R.string.qa_add_shadows3, R.string.qa_add_shadows3_sum);
                this.shadowsItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_add_shadows) {
                            @Override
                            public boolean isChecked() {
                                // Read from settings on every call, so the checked state follows
                                // changes made elsewhere.
                                return Aplicacion.instance.settings.showShadows;
                            }
                        });
                this.items.add(this.shadowsItem);

                // Relief and aspect are created before the slopes condition, whose onToggle
                // toggles them, so their fields are set before any toggle can run.
                this.reliefItem = new MenuLib.ActionItem(R.id.nav_add_relief, R.drawable.botones_relief,
                        R.string.qa_add_relief, R.string.qa_add_relief_sum);
                this.slopesItem = new MenuLib.ActionItem(R.id.nav_add_slopes, R.drawable.botones_slopes,
                        R.string.qa_add_slopes, R.string.qa_add_slopes_sum);
                this.aspectItem = new MenuLib.ActionItem(R.id.nav_add_aspect, R.drawable.botones_aspect,
                        R.string.qa_add_aspect, R.string.qa_add_aspect_sum);

                this.slopesItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_add_slopes) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.showSlopes;
                            }

                            // Any shown relief or aspect overlay is toggled before this one, so at
                            // most one of slopes, relief and aspect stays on. Keep these calls
                            // ahead of super.onToggle.
                            @Override
                            public void onToggle() {
                                if (Aplicacion.instance.settings.showRelief) {
                                    reliefItem.toggle();
                                }
                                if (Aplicacion.instance.settings.showAspect) {
                                    aspectItem.toggle();
                                }
                                super.onToggle();
                            }
                        });

                this.items.add(this.slopesItem);

                this.reliefItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_add_relief) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.showRelief;
                            }

                            // Same exclusion as for slopes: a shown slopes or aspect overlay is
                            // toggled first.
                            @Override
                            public void onToggle() {
                                if (Aplicacion.instance.settings.showSlopes) {
                                    slopesItem.toggle();
                                }
                                if (Aplicacion.instance.settings.showAspect) {
                                    aspectItem.toggle();
                                }
                                super.onToggle();
                            }
                        });

                this.items.add(this.reliefItem);

                this.aspectItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_add_aspect) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.showAspect;
                            }

                            // Same exclusion: a shown relief or slopes overlay is toggled first.
                            @Override
                            public void onToggle() {
                                if (Aplicacion.instance.settings.showRelief) {
                                    reliefItem.toggle();
                                }
                                if (Aplicacion.instance.settings.showSlopes) {
                                    slopesItem.toggle();
                                }
                                super.onToggle();
                            }
                        });

                this.items.add(this.aspectItem);

                this.items.add(new MenuLib.ActionItem(R.id.nav_aspect_legend, R.drawable.botones_layer_legend,
                        R.string.aspect_slope_legend));

                this.tweakAlphaItem = new MenuLib.ActionItem(R.id.nav_tweak_over, R.drawable.botones_layers,
                        R.string.tweak_alpha, R.string.qa_tweak_alpha_sum, true);
                this.items.add(this.tweakAlphaItem);

                this.contourItem = new MenuLib.ActionItem(R.id.nav_contour, R.drawable.botones_relieve,
                        R.string.qa_contour_lines2, R.string.qa_contour_lines2_sum);
                this.contourItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_contour) {
                            @Override
                            public boolean isChecked() {
                                return Aplicacion.instance.settings.showContours;
                            }
                        });
                this.items.add(this.contourItem);

                MenuLib.ActionItem gridItem = new MenuLib.ActionItem(R.id.nav_add_grid, R.drawable.botones_grid,
                        R.string.qa_add_grid3);
                // Both grid items are created before either condition, since each anonymous class
                // captures the other local and Java requires it to be assigned first.
                MenuLib.ActionItem gridUtmItem = new MenuLib.ActionItem(R.id.nav_add_grid_utm,
                        R.drawable.botones_grid_utm, R.string.qa_add_grid_utm3, true);

                gridItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_add_grid) {
                            @Override
                            public boolean isChecked() {
                                // The cast holds because the condition is built with the
                                // ActivityMap2 passed in.
                                return ((ActivityMap2) this.activity).isGridShown();
                            }

                            // Plain and UTM grids are exclusive: a shown UTM grid is toggled
                            // before this one switches.
                            @Override
                            public void onToggle() {
                                if (((ActivityMap2) this.activity).isUtmGridShown()) {
                                    gridUtmItem.toggle();
                                }

                                super.onToggle();
                            }
                        });

                this.items.add(gridItem);

                gridUtmItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_add_grid_utm) {
                            @Override
                            public boolean isChecked() {
                                return ((ActivityMap2) this.activity).isUtmGridShown();
                            }

                            // Mirror of the plain grid: a shown plain grid is toggled first.
                            @Override
                            public void onToggle() {
                                if (((ActivityMap2) this.activity).isGridShown()) {
                                    gridItem.toggle();
                                }

                                super.onToggle();
                            }
                        });

                this.items.add(gridUtmItem);

                MenuLib.ActionItem mapIndexItem = new MenuLib.ActionItem(R.id.nav_map_index, R.drawable.botones_mapaindex,
                        R.string.qa_map_index2, R.string.qa_map_index2_sum);
                // Created before either condition so each anonymous class can capture the other
                // item.
                MenuLib.ActionItem demIndexItem = new MenuLib.ActionItem(R.id.nav_dem_index, R.drawable.botones_demindex,
                        R.string.qa_dem_index2, R.string.qa_dem_index2_sum);

                mapIndexItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_map_index) {
                            @Override
                            public boolean isChecked() {
                                return ((ActivityMap2) this.activity).isMapIndexShown();
                            }

                            // Map index and DEM index are kept exclusive the same way as the
                            // grids.
                            @Override
                            public void onToggle() {
                                if (((ActivityMap2) this.activity).isDemIndexShown()) {
                                    demIndexItem.toggle();
                                }

                                super.onToggle();
                            }
                        });

                this.items.add(mapIndexItem);

                demIndexItem.setCondition(
                        new MenuLib.ItemCondition(activity, R.id.nav_dem_index) {
                            @Override
                            public boolean isChecked() {
                                return ((ActivityMap2) this.activity).isDemIndexShown();
                            }

                            @Override
                            public void onToggle() {
                                if (((ActivityMap2) this.activity).isMapIndexShown()) {
                                    mapIndexItem.toggle();
                                }

                                super.onToggle();
                            }
                        });

                this.items.add(demIndexItem);

                MenuLib.ActionItem trackItem = new MenuLib.ActionItem(R.id.nav_track_over,
                        R.drawable.botones_crear_track, R.string.qa_tk_over, R.string.qa_tk_over_sum);
                this.items.add(trackItem);
            }

        };

    }
}
