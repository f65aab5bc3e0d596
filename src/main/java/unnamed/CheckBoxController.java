/*
 * Shows a check box bound to one key of the form's store: creating the field seeds a missing value
 * with initialValue, each tap writes the new Boolean back at once, and refresh reads the store
 * again.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * A labelled check box holding a Boolean in the store.
 */
public class CheckBoxController extends LabeledFormField {
    public final boolean initialValue;

    public CheckBoxController(Context context, String key, String label, boolean initialValue) {
        super(context, key, label, false);
        this.initialValue = initialValue;
    }

    @Override
    public View createField() {
        CheckBox box = new CheckBox(getContext());
        // Only a null counts as unset; any stored non-Boolean value is kept and shows unchecked.
        if (getStore().getValue(getKey()) == null)
            getStore().setValue(getKey(), initialValue);
        box.setChecked(Boolean.TRUE.equals(getStore().getValue(getKey())));
        box.setOnCheckedChangeListener((buttonView, isChecked) -> getStore().setValue(getKey(), isChecked));
        return box;
    }

    @Override
    public void refresh() {
        ((CheckBox) getField()).setChecked(Boolean.TRUE.equals(getStore().getValue(getKey())));
    }
}
