/*
 * Keeps one int colour in preferences. The first value is the stored int, or the XML default when
 * nothing is stored yet. A colour picked in the dialog first goes to the change listener, and only
 * if accepted is it kept, persisted and shown as the summary.
 */
package com.att.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A preference holding a colour as an int; a click opens the colour picker and the summary shows
 * the colour as "#AARRGGBB".
 */
public class ColorPickerPreference extends Preference {
    /**
     * Opaque black; used as the fallback in onSetInitialValue when the default value is not an
     * Integer.
     */
    public int value = 0xff000000;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // With no default attribute in the XML, opaque black is used.
        return a.getInt(index, 0xff000000);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : value);
        setSummary(convertToARGB(value));
    }

    @Override
    protected void onClick() {
        new ColorPicker().show(getContext(), value, new ColorPicker.OnColorPickedListener() {
            @Override
            public void onColorPicked(int color) {
                // A listener returning false vetoes the colour, so value, storage and summary all
                // stay as they were.
                if (callChangeListener(color)) {
                    value = color;
                    persistInt(color);
                    setSummary(convertToARGB(color));
                }
            }

            // The picker is opened with showDefault false, so no Default button exists and this is
            // never called.
            @Override
            public void onDefaultColorPicked() {
            }
        }, false);
    }

    /**
     * For example 0x80ff0000 gives "#80FF0000".
     */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }
}
