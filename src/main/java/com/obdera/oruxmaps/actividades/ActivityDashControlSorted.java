/*
 * Lets the user reorder the dashboard fields by dragging, toggle each field's visibility, give
 * single rows their own background colour, and choose a theme, text colour and background colour
 * for the whole dashboard. setupContent loads the field list and the saved settings from the
 * profile preferences and DashboardManager. It then calls initViews, which wires the bottom-sheet
 * controls. Edits stay in fields and in the two override maps, and changed records that something
 * was edited. Nothing is written until the accept menu item runs the save branch of
 * handleMenuItem; back or home with pending changes only shows a toast.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.att.preference.colorpicker.ColorPicker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.BuildFlags;
import unnamed.InfoPanel.DashboardField;
import unnamed.DashboardManager;
import unnamed.ArrayUtils;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;
import unnamed.ProfileUtils;
import unnamed.ViewUnbinder;

public class ActivityDashControlSorted extends ActivityGenericList {

    /**
     * Set by every edit (moves, checkbox toggles, colour picks) and never cleared, so back and
     * home refuse to close once anything was touched.
     */
    public boolean changed;
    /**
     * Keyed by a field's preference key and holding its visibility; written only on save, and
     * consulted before the stored preference when a row is bound.
     */
    public final HashMap booleanOverrides = new HashMap<>();
    public boolean useAppTheme;
    public boolean actEnabled;
    public BottomSheetBehavior bottomSheet;
    public int textColor;
    public boolean btEnabled;
    public int currentColor;
    /**
     * DashboardField values in display order; the order as it stands at save time is what
     * DashboardManager.save stores.
     */
    public List items;
    /**
     * Keyed by DashboardField; a null value means the row falls back to defaultColor in bindItem.
     */
    public final HashMap colorOverrides = new HashMap<>();
    public int defaultColor;
    /**
     * Holds the chosen dashboard colour itself; it is stored under "cust_dash" and used as the
     * picker's starting colour.
     */
    public int dashIndex;

    @Override
    public String getActionBarTitle() {
        return getString(R.string.dash_sort2);
    }

    @Override
    public void removeItem(int position) {

    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Moving by repeated adjacent swaps shifts the items in between by one instead of
        // exchanging only two, e.g. 1 to 3 in [a,b,c,d] gives [a,c,b,d] then [a,c,d,b].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // The list is already reordered here; moveItem receives the same positions so the shown
        // rows can follow.
        moveItem(fromPosition, toPosition);
        this.changed = true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public int getSwipeFlags() {
        // Zero disables swiping, so removeItem is never reached through a swipe.
        return 0;
    }

    @Override
    public int getDragFlags() {
        // sideways dragging only makes sense with more than one column
        final int dragFlags = (getColumnCount() > 1 ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0) | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return dragFlags;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    @Override
    public void bindItem(int position, View v, ActivityGenericList.GenericViewHolder holder) {
        final SharedPreferences pre = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        final View base_view = v.findViewById(R.id.base_view);
        final TextView title = v.findViewById(com.mapbox.maps.R.id.text);
        final TextView desc = v.findViewById(R.id.desc);
        final CheckBox visible = v.findViewById(R.id.cb_visible);

        // color is read once at bind time, so the picker opened by a click starts from the
        // override that was current when the row was bound.
        final DashboardField item = (DashboardField) items.get(position);
        final Integer color = (Integer) colorOverrides.get(item);
        v.setTag(item);
        v.setOnClickListener((view) -> openColorPicker(v, color, item, base_view, view));
        // The latitude and longitude fields get dedicated drawables; every other field uses its
        // own iconRes, all tinted with textColor.
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(item == DashboardField.COORDENADAS_LAT ? IconUtil.getIcon(R.drawable.dash_lat, textColor) : (item == DashboardField.COORDENADAS_LON ? IconUtil.getIcon(R.drawable.dash_lon, textColor) :
                IconUtil.getIcon(item.iconRes, textColor)), null, null, null);
        title.setText(item.titleRes);
        title.setTextColor(textColor);
        title.setBackgroundColor(color != null ? color : defaultColor);
        if (item.summaryRes != 0) {
            desc.setVisibility(View.VISIBLE);
            desc.setText(item.summaryRes);
        } else {
            desc.setVisibility(View.GONE);
        }
        desc.setTextColor(textColor);
        desc.setBackgroundColor(color != null ? color : defaultColor);

        // The listener is detached before setChecked so that binding a recycled row does not count
        // as a user toggle or write into booleanOverrides.
        visible.setOnCheckedChangeListener(null);
        // A toggle made in this screen wins over the stored preference, whose default when unset
        // is the field's restricted flag.
        if (booleanOverrides.containsKey(item.key)) {
            visible.setChecked((Boolean) booleanOverrides.get(item.key));
        } else {
            visible.setChecked(pre.getBoolean(item.key, item.restricted));
        }
        visible.setTag(item.key);
        visible.setOnCheckedChangeListener(checkListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With unsaved changes the key is consumed and the screen stays open, so the user must
            // pick cancel or accept.
            if (this.changed) {
                safeToast(R.string.changes_confirm, 4);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            changed = true;
            // The tag was set to item.key in bindItem, so the override is stored under the
            // preference key the save loop writes.
            booleanOverrides.put((String) button.getTag(), isChecked);
        }
    };

    public final void openColorPicker(final View v, final Integer color, final DashboardField item, final View rowView, final View showAlternate) {
        ColorPicker picker = new ColorPicker();
        boolean allowCustom = true;
        // The picker callback updates base_view, the row's background, and records the choice in
        // colorOverrides.
        picker.show(v.getContext(), color, new RowColorPickListener(this, item, rowView), allowCustom);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(getActionBarTitle(), false);
        toolbar.setNavigationIcon(IconUtil.getIcon(R.drawable.botones_navigation_menu, aplicacion.settings.customColor));
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.filter_fragment));
        // The sheet starts hidden; the first navigation tap finds a state other than COLLAPSED and
        // so expands it.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        toolbar.setNavigationOnClickListener(this::toggleBottomSheet);
        final SharedPreferences pre = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        useAppTheme = pre.getBoolean("app_theme_dash", true);
        dashIndex = pre.getInt("cust_dash", aplicacion.settings.presetColor);
        textColor = aplicacion.settings.dashColor;
        btEnabled = pre.getBoolean("cust_dash_bt", true);
        actEnabled = pre.getBoolean("cust_dash_act", false);

        // With the app theme on, rows default to the custom colour when one is enabled, otherwise
        // the preset colour; without it, to the stored dashboard colour.
        this.defaultColor = useAppTheme ? (aplicacion.settings.useCustomColor ? aplicacion.settings.customColor : aplicacion.settings.presetColor) : dashIndex;

        items = new ArrayList<>();
        items.addAll(Arrays.asList(DashboardManager.getItems()));
        // NULO is taken out so it can never be shown or reordered.
        items.remove(DashboardField.NULO);

        if (BuildFlags.isLite) {
            items.removeAll(ArrayUtils.toList(new DashboardField[]{DashboardField.FINEZA_FINAL,
                    DashboardField.FINEZA_SIGUIENTE, DashboardField.ALTURA_TERMICA, DashboardField.FINEZA,
                    DashboardField.VELOCIDAD_MEDIA_VERTICAL, DashboardField.TPMS_P1, DashboardField.VELOCIDAD_VERTICAL, DashboardField.TPMS_T4, DashboardField.TPMS_T3, DashboardField.TPMS_T2,
                    DashboardField.TPMS_T1, DashboardField.TPMS_P4, DashboardField.TPMS_P3, DashboardField.TPMS_P2, DashboardField.HDM, DashboardField.TWA, DashboardField.TWS,
                    DashboardField.AWA, DashboardField.AWS, DashboardField.DBT, DashboardField.DBS, DashboardField.ESCALATOR_DISTANCIA_PENDIENTE,
                    DashboardField.ESCALATOR_DISTANCIA_TRAMO, DashboardField.ESCALATOR_PENDIENTE_MEDIA_TRAMO, DashboardField.ESCALATOR_INC_ALT_PENDIENTE, DashboardField.ESCALATOR_PENDIENTE_ACTUAL,
                    DashboardField.HUMEDAD_RELATIVA_BT, DashboardField.TEMPERATURA_BT, DashboardField.BATERIA_BT, DashboardField.BAROMETRO_BT,
                    DashboardField.CYCLEPOWER, DashboardField.CYCLETORQUE, DashboardField.CYCLEMAX_FORCE, DashboardField.CYCLEMIN_FORCE, DashboardField.CYCLEMAX_TORQUE,
                    DashboardField.CYCLEMIN_TORQUE, DashboardField.CYCLEACCUM_ENERGY, DashboardField.CYCLEPOWER_T1, DashboardField.CYCLEPOWER_T2,}));
        }
        // Seeds the per-row colour overrides from the saved ones, so an unchanged screen saves
        // them back as loaded.
        colorOverrides.putAll(DashboardManager.getCounts());
        // Runs last because the checkbox states and the preview depend on useAppTheme, actEnabled,
        // btEnabled, textColor and dashIndex read above.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 3, 0, "").setIcon(IconUtil.getIcon(R.drawable.botones_ayuda, aplicacion.settings.customColor)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getIcon(R.drawable.botones_ko, aplicacion.settings.customColor)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.customColor)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId());
    }

    /**
     * Ids 1, 2 and 3 match the items added in onCreateOptionsMenu; the method returns false for
     * every id.
     */
    public boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case android.R.id.home:
                if (ActivityDashControlSorted.this.changed) {
                    safeToast(R.string.changes_confirm, 4);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case 1:
                // Cancel discards all edits and finishes even when nothing changed.
                setResult(Activity.RESULT_CANCELED);
                safeToast(R.string.unsucc_saved, 4);
                finish();
                break;
            case 2:
                // save
                final SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
                editor.putInt("cust_dash", dashIndex);
                // Masking with 0x00FFFFFF drops the alpha byte before the colour is saved as a
                // decimal string, e.g. 0xFF123456 is stored as "1193046".
                editor.putString("dashboard_colordash4", String.valueOf(useAppTheme ? (Aplicacion.instance.settings.useCustomColor ? 2230035 : 15196898) : (textColor & 0x00FFFFFF)))
                        .putBoolean("app_theme_dash", useAppTheme);
                editor.putBoolean("cust_dash_bt", btEnabled);
                editor.putBoolean("cust_dash_act", actEnabled);

                aplicacion.settings.dashColor = textColor;
                // Only fields toggled in this session are written; the rest keep their stored
                // values.
                for (Map.Entry<String, Boolean> e : ((Set<Map.Entry<String, Boolean>>) booleanOverrides.entrySet())) {
                    editor.putBoolean(e.getKey(), e.getValue());
                }
                editor.apply();
                // Row colours and the field order are handed to DashboardManager before reload so
                // the reload sees the new values.
                DashboardManager.setCounts(this.colorOverrides);
                DashboardManager.save(this.items);
                DashboardManager.reload();
                setResult(Activity.RESULT_OK);
                // RESULT_OK is set even without changes; only the success toast depends on
                // changed.
                if (this.changed) {
                    safeToast(R.string.succ_saved, 4);
                }
                finish();
                break;
            case 3:
                MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.dash_info, false).showDialog(getSupportFragmentManager(), "info", true);
                break;
        }
        return false;

    }

    public void applyThemeColor(boolean useAppTheme, boolean isDark, int primary) {
        this.changed = true;
        // Same rule as defaultColor in setupContent, except that the supplied colour replaces
        // dashIndex when the app theme is off.
        int defaultGlobal = useAppTheme ? (aplicacion.settings.useCustomColor ? aplicacion.settings.customColor : aplicacion.settings.presetColor) : primary;
        this.defaultColor = defaultGlobal;
        // refresh() follows so that rows bound afterwards pick up the new defaultColor; rows with
        // an override keep their own colour.
        refresh();

    }

    public static void clickView(final View v1, final View v2) {
        v1.performClick();
    }

    public final void initViews() {
        final AppCompatCheckBox cb_act_primary = findViewById(R.id.cb_tipo);
        final AppCompatCheckBox cb_dark = findViewById(R.id.cb_dark_txt);
        final AppCompatCheckBox cb_act_action = findViewById(R.id.cb_action);
        final AppCompatCheckBox cb_botones = findViewById(R.id.cb_botones);
        final View bt_sel_col = findViewById(R.id.bt_sel_col);
        final ImageView bg = findViewById(R.id.iv_bg);
        // All controls except the theme checkbox are disabled while the app theme is in use.
        cb_dark.setEnabled(!this.useAppTheme);
        cb_act_action.setEnabled(!this.useAppTheme);
        cb_botones.setEnabled(!this.useAppTheme);
        bt_sel_col.setEnabled(!this.useAppTheme);
        bg.setEnabled(!this.useAppTheme);
        cb_act_action.setChecked(this.actEnabled);
        cb_botones.setChecked(this.btEnabled);
        // States are set before the matching listeners are attached, so the initial values do not
        // mark the screen as changed.
        cb_act_primary.setChecked(this.useAppTheme);
        cb_act_primary.setOnCheckedChangeListener((view, isChecked) -> this.onThemeToggled(cb_dark, bt_sel_col, bg, cb_act_action, cb_botones, view, isChecked));
        // -1580318 is the opaque light text colour
        cb_dark.setChecked(!this.useAppTheme && this.textColor != -1580318);
        cb_act_action.setOnCheckedChangeListener((view, isChecked) -> this.onActToggled(view, isChecked));
        cb_botones.setOnCheckedChangeListener((view, isChecked) -> this.onBtToggled(view, isChecked));
        cb_dark.setOnCheckedChangeListener((view, isChecked) -> this.onTextColorToggled(cb_dark, cb_act_primary, view, isChecked));
        bt_sel_col.setOnClickListener((vi) -> this.openIconColorPicker(bg, cb_act_primary, cb_dark, vi));
        bg.setOnClickListener((v) -> clickView(bt_sel_col, v));
        currentColor = this.dashIndex;
        bg.setImageDrawable(new ColorDrawable(currentColor));
    }

    public final void onThemeToggled(AppCompatCheckBox chkDark, View colorSelector, ImageView iconPreview, AppCompatCheckBox chkAction, AppCompatCheckBox chkButtons, CompoundButton view, boolean isChecked) {
        this.useAppTheme = isChecked;
        // OR-ing with 0xFF000000 makes the colour fully opaque.
        textColor = 0xFF000000 | (Aplicacion.instance.settings.useCustomColor ? 2230035 : 15196898);
        chkDark.setEnabled(!isChecked);
        // chkDark's enabled state is set first, so the listener this may fire acts only when the
        // theme has just been switched off.
        chkDark.setChecked(!isChecked && textColor != -1580318);
        colorSelector.setEnabled(!isChecked);
        iconPreview.setEnabled(!isChecked);
        chkAction.setEnabled(!isChecked);
        chkButtons.setEnabled(!isChecked);
        applyThemeColor(isChecked, chkDark.isChecked(), currentColor);
    }

    public final void onActToggled(CompoundButton view, boolean isChecked) {
        this.actEnabled = isChecked;
        this.changed = true;
    }

    public final void onBtToggled(CompoundButton view, boolean isChecked) {
        this.btEnabled = isChecked;
        this.changed = true;
    }

    public final void onTextColorToggled(AppCompatCheckBox chkDark, AppCompatCheckBox chkTheme, CompoundButton view, boolean isChecked) {
        // Skipped while disabled, which is the case whenever the app theme is on, so theme changes
        // that call setChecked on this box leave textColor alone.
        if (chkDark.isEnabled()) {
            textColor = 0xFF000000 | (isChecked ? 2230035 : 15196898);
            applyThemeColor(chkTheme.isChecked(), isChecked, currentColor);
        }
    }

    public final void openIconColorPicker(ImageView iconPreview, AppCompatCheckBox chkTheme, AppCompatCheckBox chkDark, View v) {
        ColorPicker picker = new ColorPicker();
        // The picker starts from dashIndex; IconColorPickListener writes the result back to
        // currentColor, dashIndex and the preview.
        picker.show(ActivityDashControlSorted.this, dashIndex, new IconColorPickListener(this, iconPreview, chkTheme, chkDark), true);
    }

    public final void toggleBottomSheet(View view) {
        // Any state other than COLLAPSED, including the initial HIDDEN, leads to EXPANDED;
        // EXPANDED and COLLAPSED alternate after that.
        bottomSheet.setState(bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onDestroy() {
        // Unbinding runs before super.onDestroy, while the content view can still be found.
        ViewUnbinder.unbind(findViewById(android.R.id.content));
        super.onDestroy();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.generic_list3;
    }

    public void caca(View view) {}
}
