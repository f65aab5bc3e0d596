/*
 * Edits one ARGB colour held in color, which the sliders, the hex field and setAlphaEnabled write
 * and showColor then copies into every widget. Slider drags and hex edits each rebuild color and
 * call showColor. The fromUser check and the updating flag stop those widget writes from feeding
 * back into onSlidersChanged or onHexChanged. While alpha is hidden the colour is forced opaque,
 * and its previous alpha waits in hiddenAlpha until alpha is turned on again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.att.preference.colorpicker.ColorPickerPanelView;

/**
 * Colour picker: a preview, one slider per channel (alpha only when enabled) and, when enabled, a
 * hex field. getColor() gives the colour shown, whatever way the dialog is closed.
 */
public class ColorPickerDialog extends AlertDialog {
    public int color;
    public boolean alphaEnabled;
    public final ColorPickerPanelView preview;
    public final SeekBar[] bars = new SeekBar[4];
    public final LinearLayout[] rows = new LinearLayout[4];
    public final EditText hexField;
    /**
     * True only inside showColor, so the hex field's own setText does not parse back the text it
     * was just given.
     */
    public boolean updating;
    /**
     * Alpha restored when alpha is enabled; it starts as the initial colour's alpha, e.g. 0x80 for
     * 0x80FF0000, although the constructor then makes the colour opaque.
     */
    private int hiddenAlpha;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        this.color = initialColor;
        this.hiddenAlpha = Color.alpha(initialColor);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        layout.setPadding(pad, pad, pad, pad);
        preview = new ColorPickerPanelView(context);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        String[] names = {"A", "R", "G", "B"};
        for (int i = 0; i < 4; i++) {
            rows[i] = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(names[i]);
            label.setMinWidth((int) (24 * density));
            rows[i].addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from showColor arrive with fromUser false, so only the
                    // user's drags rebuild the colour.
                    if (fromUser)
                        onSlidersChanged();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            rows[i].addView(bars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.addView(rows[i]);
        }
        hexField = new EditText(context);
        hexField.setSingleLine(true);
        // Nine characters hold the longest accepted form, "#AARRGGBB".
        hexField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        hexField.setVisibility(android.view.View.GONE);
        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onHexChanged(s.toString());
            }
        });
        layout.addView(hexField);
        setView(layout);
        // alphaEnabled is still false here, so this only hides the alpha row, forces the colour
        // opaque and fills every widget.
        setAlphaEnabled(false);
    }

    /**
     * Without alpha the colour is kept opaque.
     */
    public void setAlphaEnabled(boolean enabled) {
        // Turning alpha on brings back the saved alpha; turning it off saves the current one
        // first, e.g. 0x40112233 stores 0x40 and becomes 0xFF112233.
        if (enabled && !alphaEnabled)
            color = (color & 0xffffff) | (hiddenAlpha << 24);
        else if (!enabled && alphaEnabled)
            hiddenAlpha = Color.alpha(color);
        alphaEnabled = enabled;
        rows[0].setVisibility(enabled ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!enabled)
            color |= 0xff000000;
        showColor();
    }

    public void setHexEnabled(boolean enabled) {
        hexField.setVisibility(enabled ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public int getColor() {
        return color;
    }

    public void onSlidersChanged() {
        // With alpha hidden the alpha slider is ignored and 255 is used.
        color = Color.argb(alphaEnabled ? bars[0].getProgress() : 255, bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
        showColor();
    }

    /**
     * Takes "#RRGGBB" or "#AARRGGBB" (the # is optional); anything else is ignored while typing.
     */
    public void onHexChanged(String text) {
        if (updating)
            return;
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() != 6 && hex.length() != 8)
            return;
        try {
            // Parsed as a long because eight hex digits such as "FF00FF00" are beyond the int
            // range; the cast keeps the low 32 bits as ARGB.
            int value = (int) Long.parseLong(hex, 16);
            // Six digits get full alpha; eight digits keep their alpha only while alpha is
            // enabled, so "#80FF0000" without alpha gives 0xFFFF0000.
            color = hex.length() == 6 || !alphaEnabled ? value | 0xff000000 : value;
        } catch (NumberFormatException e) {
            return;
        }
        showColor();
    }

    public void showColor() {
        updating = true;
        preview.setColor(color);
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        // Without alpha only six digits are shown, so the forced FF alpha is masked off.
        String hex = alphaEnabled ? String.format("#%08X", color) : String.format("#%06X", color & 0xffffff);
        // The text is rewritten only when it differs (ignoring case), so a valid value being typed
        // keeps its text and cursor.
        if (!hex.equalsIgnoreCase(hexField.getText().toString()))
            hexField.setText(hex);
        updating = false;
    }
}
