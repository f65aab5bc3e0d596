package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

/**
 * Reusable controller that binds an AmazingSpinner to a TextInputLayout for
 * a Material-style dropdown. Handles initialization and selection.
 */
public class DropdownController {

    public final AmazingSpinner spinner;
    public final TextInputLayout layout;
    public String[] items;
    public int[] icons;
    /**
     * Stays -1 only until a constructor calls setSelection, unless items is empty.
     */
    public int selectedIndex = -1;
    public OnSelectListener listener;

    public interface OnSelectListener {
        void onSelected(int index);
    }

    /**
     * Creates a dropdown controller for the given spinner and layout.
     *
     * @param spinner  the AmazingSpinner view
     * @param layout   the TextInputLayout wrapping the spinner
     * @param items    the display labels
     * @param icons    optional icon resource IDs (same length as items), or null
     */
    public DropdownController(AmazingSpinner spinner, TextInputLayout layout,
                              String[] items, int[] icons, int selectedIndex) {
        this.spinner = spinner;
        this.items = items;
        this.icons = icons;
        this.layout = layout;

        // Configure layout tint and icon
        layout.setEndIconTintList(ColorStateList.valueOf(Aplicacion.instance.settings.accentColor));
        // When icons are given, setSelection sets the end icon from icons[index] in place of the
        // arrow.
        if (icons == null) {
            layout.setEndIconDrawable(R.drawable.mtrl_dropdown_arrow);
        }

        // Set adapter
        spinner.setAdapter(new IconTextAdapter(spinner.getContext(), items, icons));

        // Set item click listener
        spinner.setOnItemClickListener((p, v, pos, id) -> onItemSelected(icons, layout, p, v, pos, id));

        // Goes through setSelection so an out-of-range start index falls back to 0.
        setSelection(selectedIndex);
    }

    /**
     * Simplified constructor for dropdowns without icons.
     */
    public DropdownController(AmazingSpinner spinner, String[] items, int selectedIndex) {
        this.spinner = spinner;
        this.items = items;
        this.layout = null;

        spinner.setAdapter(new TextArrayAdapter(spinner.getContext(), items));

        spinner.setOnItemClickListener((p, v, pos, id) -> onItemSelectedSimple(p, v, pos, id));

        setSelection(selectedIndex);
    }

    public String getSelectedItem() {
        return selectedIndex >= 0 ? items[selectedIndex] : null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Any out-of-range index, including -1, becomes 0. With an empty items array even 0 is out of
     * range, and nothing changes.
     */
    public void setSelection(int index) {
        if (index < 0 || index >= items.length) {
            index = 0;
        }
        if (index < items.length) {
            selectedIndex = index;
            spinner.setText(items[index], false);
            if (icons != null && layout != null) {
                layout.setEndIconDrawable(icons[index]);
            }
        }
    }

    /**
     * Replaces items so later lookups use the new labels. selectedIndex is left as it was.
     */
    public void setAdapter(TextArrayAdapter adapter) {
        items = adapter.getItems();
        spinner.setAdapter(adapter);
    }

    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Records pos before notifying, so the listener sees the new index through getSelectedIndex.
     */
    public final void onItemSelected(int[] icons, TextInputLayout layout, AdapterView<?> p, View v, int pos, long id) {
        selectedIndex = pos;
        if (icons != null) {
            layout.setEndIconDrawable(icons[pos]);
        }
        if (listener != null) {
            listener.onSelected(pos);
        }}

    public final void onItemSelectedSimple(AdapterView<?> p, View v, int pos, long id) {
        selectedIndex = pos;
        if (listener != null) {
            listener.onSelected(pos);
        }
    }
}
