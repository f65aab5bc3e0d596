/*
 * Provides a form field that wraps a subclass-supplied input view in an inflated layout with a
 * label and an error line. It also enforces a "required" rule against the value stored under its
 * key.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

abstract public class LabeledFormField extends ViewField {
    public final String label;
    public boolean required;
    public TextView errorView;
    public View fieldView;

    public LabeledFormField(Context ctx, String key, String label, boolean required) {
        super(ctx, key);
        this.label = label;
        this.required = required;
    }

    /**
     * Inflates the shared labeled layout and hides the label when it is null. The input from
     * getField goes into the container, so the subclass's createField runs at most once even if
     * this is called again.
     */
    @Override
    public View createView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(FormLayouts.form_labeled_element, null);
        errorView = (android.widget.TextView) rootView.findViewById(FormViewIds.field_error);
        android.widget.TextView labelTextView = (android.widget.TextView) rootView.findViewById(FormViewIds.field_label);
        if (label == null) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
        }
        FrameLayout container = (FrameLayout) rootView.findViewById(FormViewIds.field_container);
        container.addView(getField());
        return rootView;
    }

    abstract public View createField();

    /**
     * Despite the name, this sets the error text. Null hides the error line and any other string
     * shows it. It relies on createView having run first, since errorView is assigned there.
     */
    @Override
    public void setValue(String errors) {
        if (errors == null) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(errors);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazily creates the input view and caches it in fieldView.
     */
    public View getField() {
        if (fieldView == null) {
            fieldView = createField();
        }
        return fieldView;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Returns an empty list when the field is optional or filled. A required field whose stored
     * value is null or an empty string yields one error carrying the key and label.
     */
    public List<FieldError> validate() {
        ArrayList<FieldError> errors = new ArrayList<>();
        if (isRequired()) {
            Object value = getStore().get(getKey());
            if (value == null || (value instanceof String && TextUtils.isEmpty((String) value))) {
                errors.add(new FieldError(getKey(), getLabel()));
            }
        }
        return errors;
    }
}
