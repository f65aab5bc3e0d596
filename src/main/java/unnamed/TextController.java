/*
 * Builds a single-line text field bound to one store key. createField seeds the key with
 * initialValue, shows the stored value and writes each edit back through a text watcher; refresh
 * copies the store into the field again.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A labelled text field; what is typed goes straight into the store.
 */
public class TextController extends LabeledFormField {
    public final String placeholder;
    public final int inputType;
    public final String initialValue;
    public final int viewId = FormDocument.nextViewId();

    public TextController(Context context, String key, String label, String placeholder, boolean required, int inputType, String initialValue) {
        super(context, key, label, required);
        this.placeholder = placeholder;
        this.inputType = inputType;
        this.initialValue = initialValue;
    }

    @Override
    public View createField() {
        final EditText edit = new EditText(getContext());
        edit.setId(viewId);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        if (placeholder != null)
            edit.setHint(placeholder);
        // Only an empty key is seeded, so a value already in the store, such as one typed before
        // the field was rebuilt, wins over the default.
        if (initialValue != null && getStore().getValue(getKey()) == null)
            getStore().setValue(getKey(), initialValue);
        Object value = getStore().getValue(getKey());
        edit.setText(value == null ? "" : value.toString());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the setText in refresh, so refresh writes the
                // displayed text back to the store; a null store value becomes an empty string.
                getStore().setValue(getKey(), s.toString());
            }
        });
        return edit;
    }

    @Override
    public void refresh() {
        Object value = getStore().getValue(getKey());
        ((EditText) getField()).setText(value == null ? "" : value.toString());
    }
}
