package com.att.preference.colorpicker;

import android.content.Context;
import android.content.DialogInterface;

import com.obdera.oruxmapsIGN.R;

import unnamed.ColorPickerDialog;

/**
 * Opens the colour picker dialog and reports the choice to an {@link OnColorPickedListener}.
 */
public class ColorPicker {

    /**
     * Told the colour picked, or that the default colour was asked for.
     */
    public interface OnColorPickedListener {
        void onColorPicked(int color);

        void onDefaultColorPicked();
    }

    /**
     * Shows the picker at the given colour (null starts at white). OK reports the colour; with
     * showDefault a "Default" button reports onDefaultColorPicked(); cancel reports nothing.
     */
    public void show(Context context, Integer color, final OnColorPickedListener listener, boolean showDefault) {
        final ColorPickerDialog dialog = new ColorPickerDialog(context, color == null ? 0xffffffff : color);
        dialog.setAlphaEnabled(true);
        dialog.setHexEnabled(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), (d, which) -> listener.onColorPicked(dialog.getColor()));
        if (showDefault)
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.color_default), (d, which) -> listener.onDefaultColorPicked());
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (d, which) -> d.dismiss());
        dialog.show();
    }
}
