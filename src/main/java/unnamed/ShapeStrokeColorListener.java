/*
 * Color-picker callback for a shape's outline. It sets the PathDrawer item's line color, shows it
 * on the stroke button (whose getColorW seeds the next picker) and saves it under "def_444" for
 * ShapeToolPanel.show. Picking the default color changes nothing.
 */
package unnamed;

import com.obdera.oruxmaps.misviews.MyImageButtonView;

public class ShapeStrokeColorListener implements com.att.preference.colorpicker.ColorPicker.OnColorPickedListener {
    public final ShapeToolPanel panel;
    public final MyImageButtonView strokeView;

    public ShapeStrokeColorListener(ShapeToolPanel panel, MyImageButtonView strokeView) {
        this.panel = panel;
        this.strokeView = strokeView;
    }

    @Override // com.att.preference.colorpicker.ColorPicker.OnColorPickedListener
    public void onDefaultColorPicked() {
    }

    @Override // com.att.preference.colorpicker.ColorPicker.OnColorPickedListener
    public void onColorPicked(int color) {
        ((PathDrawer) panel.item).setLineColor(color);
        strokeView.setColorW(color);
        ProfileUtils.getDefaultPrefs().edit().putInt("def_444", color).apply();
    }
}
