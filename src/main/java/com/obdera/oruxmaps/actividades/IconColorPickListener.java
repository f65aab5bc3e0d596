/*
 * Receives the dashboard background colour chosen in the picker opened from
 * ActivityDashControlSorted.openIconColorPicker. Either callback stores the colour in the
 * activity's currentColor and dashIndex, shows it in the preview image, and calls applyThemeColor
 * to mark the screen changed and recompute the default row colour.
 */
package com.obdera.oruxmaps.actividades;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.att.preference.colorpicker.ColorPicker;
import com.obdera.oruxmaps.Aplicacion;

class IconColorPickListener implements ColorPicker.OnColorPickedListener {
    private final ImageView iconView;
    private final AppCompatCheckBox actionCheckBox;
    private final AppCompatCheckBox lightCheckBox;
    private final ActivityDashControlSorted activity;

    public IconColorPickListener(ActivityDashControlSorted activity, ImageView iconView, AppCompatCheckBox actionCheckBox, AppCompatCheckBox lightCheckBox) {
        this.activity = activity;
        this.iconView = iconView;
        this.actionCheckBox = actionCheckBox;
        this.lightCheckBox = lightCheckBox;
    }

    /**
     * Callback for when a color has been selected
     *
     * @param color the selected color.
     */
    @Override
    public void onColorPicked(int color) {
        activity.currentColor = color;
        iconView.setImageDrawable(new ColorDrawable(activity.currentColor));
        // Writing dashIndex as well means the next save stores this colour under "cust_dash", and
        // a reopened picker starts from it.
        activity.dashIndex = activity.currentColor;
        activity.applyThemeColor(actionCheckBox.isChecked(), lightCheckBox.isChecked(), activity.currentColor);
    }

    /**
     * Callback for when the default color has been selected.
     */
    @Override
    public void onDefaultColorPicked() {
        // The default is the app's custom colour when custom colours are enabled, otherwise its
        // preset colour.
        activity.currentColor = Aplicacion.instance.settings.useCustomColor ? Aplicacion.instance.settings.customColor : Aplicacion.instance.settings.presetColor;
        iconView.setImageDrawable(new ColorDrawable(activity.currentColor));
        activity.dashIndex = activity.currentColor;
        activity.applyThemeColor(actionCheckBox.isChecked(), lightCheckBox.isChecked(), activity.currentColor);
    }
}
