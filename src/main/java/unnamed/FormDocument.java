package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A form: its sections, the store holding every field's value, and the check that required fields
 * are filled.
 */
public class FormDocument {
    public final Context context;
    public final FormValues store = new FormValues();
    public final List<FormSection> sections = new ArrayList<>();

    public FormDocument(Context context) {
        this.context = context;
    }

    /**
     * A fresh id for a field's view.
     */
    public static int nextViewId() {
        return View.generateViewId();
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public FormValues getStore() {
        return store;
    }

    /** Adds a section. */
    public void addSection(FormSection section) {
        section.setStore(store);
        sections.add(section);
    }

    /**
     * Puts each section header and its fields' views into the container, in order.
     */
    public void addViewsTo(ViewGroup container) {
        for (FormSection section : sections) {
            container.addView(section.getView());
            for (ViewField field : section.getElements())
                container.addView(field.getView());
        }
    }

    public List<FieldError> validate() {
        List<FieldError> errors = new ArrayList<>();
        for (FormSection section : sections)
            for (ViewField field : section.getElements())
                if (field instanceof LabeledFormField)
                    errors.addAll(((LabeledFormField) field).validate());
        return errors;
    }

    /** Shows the error under each required field left empty and clears the others. */
    public void showValidationErrors() {
        List<FieldError> errors = validate();
        for (FormSection section : sections) {
            for (ViewField field : section.getElements()) {
                String message = null;
                for (FieldError e : errors)
                    if (e.getKey().equals(field.getKey()))
                        message = e.getMessage(context);
                if (field.view != null)
                    field.setValue(message);
            }
        }
    }

    /** True when every required field is filled. */
    public boolean isValidInput() {
        return validate().isEmpty();
    }
}
