package com.obdera.oruxmaps.actividades;

import android.view.View;

import com.att.preference.colorpicker.ColorPicker;

import unnamed.InfoPanel.DashboardField;

/**
 * Applies a colour picked for one dashboard row. onColorPicked stores it as an override;
 * onDefaultColorPicked stores null so that bindItem falls back to the default colour.
 */
class RowColorPickListener implements ColorPicker.OnColorPickedListener {
    private final DashboardField item;
    private final View rowView;
    private final ActivityDashControlSorted activity;

    public RowColorPickListener(ActivityDashControlSorted activity, DashboardField item, View rowView) {
        this.activity = activity;
        this.item = item;
        this.rowView = rowView;
    }

    /**
     * Callback for when a color has been selected
     *
     * @param color the selected color.
     */
    @Override
    public void onColorPicked(int color) {
        activity.colorOverrides.put(item, color);
        // Paints the row at once instead of waiting for a rebind.
        rowView.setBackgroundColor(color);
        activity.changed = true;
    }

    /**
     * Callback for when the default color has been selected.
     */
    @Override
    public void onDefaultColorPicked() {
        activity.colorOverrides.put(item, null);
        rowView.setBackgroundColor(activity.defaultColor);
        activity.changed = true;
    }
}
