/*
 * Builds the dashboard tiles of the info panel and keeps their order per profile. The static block
 * reads tile sizes and a font once, then reload fills items and counts from the profile preference
 * sorted_dashboard, whose comma separated entries are NAME or NAME;count. createDashboardViews
 * walks items in that order, keeps fields whose group bits meet the mask from buildFeatureMask and
 * whose profile flag is on, and packs their views into horizontal rows; addFixedViews fills up to
 * three upper slots. moveItem, swapItems and saveItems change the preferences and then call
 * reload, so items and counts follow the stored state.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class DashboardManager {

    /**
     * Per-field number from the part after the semicolon of a stored entry, passed as the last
     * argument of each DashTextComponent; fields without one get 0. reload clears and refills it.
     */
    public static final HashMap<InfoPanel.DashboardField, Integer> counts = new HashMap<>();

    public enum LayoutMode {
        ANTIGUO, NUEVO
    }

    public static final float newHeight;
    public static final float width;
    public static final float newWidth;
    public static final float height;
    public static final Typeface mTypeface;

    /**
     * Display order after reload: the stored names in stored order, then every enum value not
     * stored, in declaration order.
     */
    public static InfoPanel.DashboardField[] items;

    static {
        // Reads Aplicacion.instance at class load, so the class must not be loaded before that
        // instance and its settings exist.
        Aplicacion app = Aplicacion.instance;
        Resources res = app.getResources();
        newHeight = res.getDimension(R.dimen.dash_new_alto);
        width = res.getDimension(R.dimen.dash_ancho);
        newWidth = res.getDimension(R.dimen.dash_new_ancho);
        height = res.getDimension(R.dimen.dash_alto);

        Typeface tf;
        try {
            tf = Typeface.createFromAsset(app.getAssets(), "fonts/RobotoBoldCondensed.ttf");
        } catch (Exception ex) {
            tf = Typeface.DEFAULT;
        }
        mTypeface = tf;

        items = InfoPanel.DashboardField.values();
        reload();
    }

    /**
     * Returns the created tiles and appends each new row, a LinearLayout, to laterales; a width of
     * zero or less gives an empty list and adds no rows.
     */
    public ArrayList createDashboardViews(Context ctx, ArrayList laterales, int width_pixels, long mask, LayoutMode type, View.OnClickListener ls) {
        final ArrayList<StatusItemView> dash = new ArrayList<>();

        if (width_pixels > 0) {
            final Aplicacion app = Aplicacion.instance;
            final SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
            int width_u;
            try {
                // width_u is the width of one column once the panel is shared evenly among the
                // whole columns that fit: with width 300 and 1000 pixels, 1000 / 300 is 3.33, cut
                // to 3, so width_u is 333. In ANTIGUO mode a panel narrower than width cuts to 0,
                // the division throws and the empty list is returned; in NUEVO mode a panel no
                // wider than newWidth is used whole as one column.
                width_u = (type == LayoutMode.ANTIGUO) ? width_pixels / (int) (width_pixels / width)
                        : (width_pixels > newWidth) ? width_pixels / (int) (width_pixels / newWidth) : width_pixels;
            } catch (Exception ex) {
                return dash;
            }
            LinearLayout line = null;
            // Starting at the full width makes the first shown field overflow, so a row always
            // exists before line is used.
            int acum = width_pixels;

            for (InfoPanel.DashboardField dashboardItem : items) {
                // Shown only when typeMask shares a bit with mask and the profile flag under the
                // field's key is true, defaulting to restricted.
                if ((dashboardItem.typeMask & mask) > 0 && prefs.getBoolean(dashboardItem.key, dashboardItem.restricted)) {
                    Integer c = counts.get(dashboardItem);
                    final StatusItemView pe;
                    int span;
                    if (type == LayoutMode.ANTIGUO) {
                        // Here the span is not capped, so a wide field can be wider than the
                        // panel; the scale factor is that span over newWidth.
                        pe = new DashTextComponent(ctx, dashboardItem, R.layout.dash_comp_new, 1f, (float) (dashboardItem.span * width_u) / newWidth, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle, c != null ? c : 0);
                        span = dashboardItem.span * width_u;
                    } else {
                        span = dashboardItem.span * width_u;
                        // A field wider than the panel is cut to it: with width_u 333 and 1000
                        // pixels, span 2 gives 666, while span 4 gives 1332 and is cut to 1000.
                        span = (span > width_pixels) ? width_pixels : span;
                        float factor = span / newWidth;
                        pe = new DashTextComponent(ctx, dashboardItem, R.layout.dash_comp_new, 1f, factor, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle, c != null ? c : 0);
                    }
                    dash.add(pe);
                    // Row packing with width_u 333 on 1000 pixels and four one-column fields: acum
                    // becomes 1333 (new row, reset to 333), then 666, then 999, then 1332 (new
                    // row), so the rows hold three fields and one.
                    acum += span;
                    // start a new row when the current one is full
                    if (acum > width_pixels) {
                        line = new LinearLayout(ctx);
                        line.setOrientation(LinearLayout.HORIZONTAL);
                        line.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        laterales.add(line);
                        acum = span;
                    }
                    View view = pe.createView();
                    view.setOnClickListener(ls);
                    line.addView(view);
                }
            }
        }
        return dash;
    }

    // Bit mask of the dashboard item groups that the current settings make available
    public static long buildFeatureMask() {
        final Aplicacion app = Aplicacion.instance;
        long mask = 0;
        // Bit 1 is always set, so fields whose typeMask includes it pass any mask. Each setting
        // adds its own power of two, so the sum equals a bitwise OR; GPS on and recording on give
        // 1 + 2 + 4 = 7.
        mask += 1;
        mask += app.settings.gpsActive ? 2 : 0;
        mask += app.settings.recording ? 4 : 0;
        mask += app.settings.followingRoute ? 8 : 0;
        mask += app.settings.tpmsActive ? 16 : 0;
        mask += (app.settings.navigatingWaypoints || app.settings.cachingActive) ? 32 : 0;

        mask += (app.settings.heartLoggerActive || app.settings.antHrm || (app.settings.recording && app.settings.wearBpm && app.settings.wearConnected)) ? 64 : 0;
        mask += app.settings.varioRunning ? 128 : 0;
        mask += app.settings.antSdm ? 256 : 0;
        mask += (app.settings.useNmea && app.settings.gpsActive) || app.settings.aisEnabled ? 512 : 0;
        mask += app.settings.cscActive ? 1024 : 0;
        mask += app.settings.antBikePower ? 2048 : 0;
        mask += app.settings.antBikeCadence ? 4096 : 0;
        mask += app.settings.antBikeSpeed ? 8192 : 0;
        mask += app.settings.antBikeCadSpeed ? 16384 : 0;
        mask += app.settings.antTemp ? 32768 : 0;
        mask += app.settings.tempeSensorOn ? 65536 : 0;
        mask += app.settings.cyclePowerOn ? 131072 : 0;
        mask += app.settings.baroTempEnabled ? 262144 : 0;
        mask += app.settings.humidityState == HumiditySensor.PRESENT ? 524288 : 0;
        mask += app.settings.sensorAvailable ? 1048576 : 0;
        mask += app.settings.barometerEnabled ? 2097152 : 0;
        return mask;
    }

    /**
     * Clears mid, then, when dashboardUpper is on, adds up to three upper slots aligned left,
     * centre and right, each only if the slot is set and its typeMask shares a bit with mask. The
     * components themselves, not their views, are appended to laterales.
     */
    public void addFixedViews(Context ctx, ArrayList laterales, ViewGroup mid, int width_pixels, long mask, LayoutMode type) {
        Aplicacion app = Aplicacion.instance;
        mid.removeAllViews();
        if (app.settings.dashboardUpper) {
            if (app.settings.dashboardUpperSlots[0] != null && (app.settings.dashboardUpperSlots[0].typeMask & mask) != 0) {
                StatusItemView pe;
                if (type == LayoutMode.ANTIGUO) {
                    pe = new DashTextComponent(ctx, app.settings.dashboardUpperSlots[0], 1, 1, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle);
                } else {
                    pe = new DashTextComponent(ctx, app.settings.dashboardUpperSlots[0], 1, 1, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle);
                }
                ((RelativeLayout.LayoutParams) pe.createView().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mid.addView(pe.createView());
                laterales.add(pe);
            }
            if (app.settings.dashboardUpperSlots[1] != null && (app.settings.dashboardUpperSlots[1].typeMask & mask) != 0) {
                // The centre slot needs room for three tiles: with width 300, an 800 pixel panel
                // is under 900 and the centre stays empty.
                if ((type == LayoutMode.ANTIGUO && width_pixels >= width * 3) ||
                        type == LayoutMode.NUEVO && width_pixels >= newWidth * 3) {
                    StatusItemView pe;
                    if (type == LayoutMode.ANTIGUO) {
                        pe = new DashTextComponent(ctx, app.settings.dashboardUpperSlots[1], 1, 1, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle);
                    } else {
                        pe = new DashTextComponent(ctx, app.settings.dashboardUpperSlots[1], 1, 1, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle);
                    }
                    ((RelativeLayout.LayoutParams) pe.createView().getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                    mid.addView(pe.createView());
                    laterales.add(pe);
                }
            }
            if (app.settings.dashboardUpperSlots[2] != null && (app.settings.dashboardUpperSlots[2].typeMask & mask) != 0) {
                StatusItemView pe;
                if (type == LayoutMode.ANTIGUO) {
                    pe = new DashTextComponent(ctx, app.settings.dashboardUpperSlots[2], 1, 1, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle);
                } else {
                    pe = new DashTextComponent(ctx, app.settings.dashboardUpperSlots[2], 1, 1, app.settings.newDashPrimaryStyle, app.settings.newDashSecondaryStyle);
                }
                ((RelativeLayout.LayoutParams) pe.createView().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mid.addView(pe.createView());
                laterales.add(pe);
            }
        }
    }

    /**
     * Swaps the two fields in a copy of items, stores it and reloads. A field missing from items
     * gives index -1, and Collections.swap then throws.
     */
    public static void swapItems(InfoPanel.DashboardField i1, InfoPanel.DashboardField i2) {
        List<InfoPanel.DashboardField> l = new ArrayList<>(Arrays.asList(items));
        Collections.swap(l, l.indexOf(i1), l.indexOf(i2));
        save(l);
        reload();
    }


    /**
     * Each comma separated entry is trimmed and split at a semicolon; the first part must be an
     * enum constant name, the optional second part an integer count. For constants X and Y, X;3,Y
     * gives the order X, Y and counts {X=3}. An entry whose name is not a constant throws and is
     * skipped.
     */
    public static void reload() {
        counts.clear();
        List<InfoPanel.DashboardField> d = new ArrayList<>();
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String[] dd = prefs.getString("sorted_dashboard", "").split(",");
        for (String s : dd) {
            try {
                String[] linked = s.trim().split(";");
                final InfoPanel.DashboardField item = InfoPanel.DashboardField.valueOf(linked[0]);
                d.add(item);
                if (linked.length > 1) {
                    // The field was already added, so a count that fails to parse drops only the
                    // count.
                    int cc = Integer.parseInt(linked[1]);
                    counts.put(item, cc);
                }
            } catch (Exception ignored) {
            }
        }
        // Names missing from the stored string are appended, so every constant is in items even
        // when the preference is missing or holds no valid names.
        for (InfoPanel.DashboardField item : InfoPanel.DashboardField.values()) {
            if (!d.contains(item)) {
                d.add(item);
            }
        }
        items = d.toArray(new InfoPanel.DashboardField[0]);

    }

    /**
     * Writes one entry in the format reload reads: the enum name, plus ;count when counts has a
     * value for it.
     */
    public static String serializeItem(InfoPanel.DashboardField item) {
        String ss = item.toString();
        Integer c = counts.get(item);
        return c != null ? (ss + ";" + c) : ss;
    }

    /**
     * Stores the order with counts under sorted_dashboard; items only changes once reload runs.
     */
    public static void save(List<InfoPanel.DashboardField> data) {
        String joined = data.stream()
                .map(DashboardManager::serializeItem)
                .collect(Collectors.joining(","));
        final SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        editor.putString("sorted_dashboard", joined);
        editor.apply();
    }

    /**
     * Applies a drag between tiles; src_exists is true only when dst is the item of one of the
     * given views. A null dst turns src off; src and a shown dst swap places; a null src turns a
     * hidden dst on, or shows a toast if its flag is already on; src with a hidden dst turns src
     * off and dst on. Both null do nothing. Every other branch ends with reload.
     */
    public static void moveItem(List<? extends StatusItemView> pdil, final InfoPanel.DashboardField src, final InfoPanel.DashboardField dst) {

        boolean src_exists = false;
        if (dst != null) {
            for (StatusItemView dv : pdil) {
                if (dv.item == dst) {
                    src_exists = true;
                    break;
                }
            }
        }
        final Aplicacion app = Aplicacion.instance;
        if (dst == null && src != null) {
            ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putBoolean(src.key, false).apply();
            reload();
        } else if (dst != null && src != null && src_exists) {
            swapItems(src, dst);
        } else if (dst != null) {
            if (src == null) {
                SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
                if (prefs.getBoolean(dst.key, false)) {
                    app.showToastResourceOnMain(R.string.alr_added, 0, 3);
                } else {
                    prefs.edit().putBoolean(dst.key, true).apply();
                }
            } else {
                final SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(app.settings.profileName);
                editor.putBoolean(src.key, false).putBoolean(dst.key, true);
                editor.apply();
            }
            reload();
        }
    }

    /**
     * Returns the shared map itself, so a caller's changes alter the counts used for new tiles and
     * for saving.
     */
    public static HashMap<InfoPanel.DashboardField, Integer> getCounts() {
        return counts;
    }

    /**
     * Replaces every count with the given entries inside the shared map; nothing is stored until
     * save runs.
     */
    public static void setCounts(HashMap<InfoPanel.DashboardField, Integer> map) {
        counts.clear();
        counts.putAll(map);
    }

    /**
     * Takes the given dashboard views off the info panel before they are replaced. Accepts null and
     * then does nothing.
     */
    public static void updateItems(ArrayList<StatusItemView> dd) {
        if (dd != null) {
            for (StatusItemView dv : dd) {
                Aplicacion.instance.messenger.removeListener(dv.item.titleRes, dv);
            }
        }
    }

    public static InfoPanel.DashboardField[] getItems() {
        return items;
    }



    /**
     * Keeps the order of the dashboard views shown, then reloads it.
     */
    public static void saveItems(ArrayList views) {
        List<InfoPanel.DashboardField> fields = new ArrayList<>();
        // Each element must be a StatusItemView or the cast throws. Only these fields are saved,
        // so after reload all others follow them in declaration order.
        for (Object view : views) fields.add(((StatusItemView) view).item);
        save(fields);
        reload();
    }
}
