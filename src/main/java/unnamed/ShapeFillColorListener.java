/*
 * Color-picker callback for a shape's fill. It sets the PathDrawer item's segment color, tints the
 * fill button and saves the color under "def_555", the key that ShapeToolPanel.show reads back.
 * Picking the default color changes nothing.
 */
package unnamed;

import android.content.res.ColorStateList;

import androidx.appcompat.widget.AppCompatImageButton;

public class ShapeFillColorListener implements com.att.preference.colorpicker.ColorPicker.OnColorPickedListener {
    public final ShapeToolPanel panel;
    public final AppCompatImageButton fillButton;

    public ShapeFillColorListener(ShapeToolPanel panel, AppCompatImageButton fillButton) {
        this.panel = panel;
        this.fillButton = fillButton;
    }

    @Override // com.att.preference.colorpicker.ColorPicker.OnColorPickedListener
    public void onDefaultColorPicked() {
    }

    @Override // com.att.preference.colorpicker.ColorPicker.OnColorPickedListener
    public void onColorPicked(int color) {
        ((PathDrawer) panel.item).setSegmentColor(color);
        ImageViewTintCompat.setTintList(fillButton, ColorStateList.valueOf(color));
        ProfileUtils.getDefaultPrefs().edit().putInt("def_555", color).apply();
    }
}
