/*
 * A click listener that stores an activity, the name and checked arrays and two widgets. On each
 * click it passes them, with the clicked view, to WptFilterDialogs.showTypePicker. The arrays are
 * held by reference, not copied, so the picker works on the caller's arrays.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

public final class SelectionClickListener implements View.OnClickListener {
    public final MiSherlockFragmentActivity activity;
    public final String[] names;
    public final boolean[] checked;
    public final Button button;
    public final CheckBox checkBox;

    public SelectionClickListener(MiSherlockFragmentActivity activity, String[] names, boolean[] checked, Button button, CheckBox checkBox) {
        this.activity = activity;
        this.names = names;
        this.checked = checked;
        this.button = button;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View v) {
        WptFilterDialogs.showTypePicker(activity, names, checked, button, checkBox, v);
    }
}
