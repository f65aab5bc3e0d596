/*
 * Form field that shows a time as HH:mm text in an EditText that cannot be typed into. Clicking or
 * focusing the field opens a 24-hour TimePickerDialog, and the chosen time is written to the form
 * store under the field key and shown in the field. The dialog field holds at most one open dialog
 * and is cleared on dismiss so that a new one can open. createField stores the default when the
 * key has no value, and refresh redisplays the stored value by finding the view through viewId.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

public class TimePickerPreference extends LabeledFormField {

    public final int viewId;

    public final String defaultValue;

    public TimePickerDialog dialog = null;

    public TimePickerPreference(Context context, String label, String key, boolean required, String defaultValue) {
        super(context, label, key, required);
        // The generated id lets findEditText locate this EditText again inside getField().
        this.viewId = FormDocument.nextViewId();
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the edit view.
     */
    private EditText findEditText() {
        return getField().findViewById(this.viewId);
    }

    private void onEditClick(EditText edit, View v) {
        showTimeDialog(getContext(), edit);
    }

    private void onEditFocusChange(EditText edit, View v, boolean hasFocus) {
        if (hasFocus) {
            showTimeDialog(getContext(), edit);
        }
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        // Clearing the reference allows the next click or focus to open a new dialog.
        this.dialog = null;
    }

    private void showValue(EditText edit) {
        // A missing value shows empty text rather than the default.
        String text = (String) getStore().get(getKey());
        if (text == null) {
            text = "";
        }
        edit.setText(text);
    }

    private void showTimeDialog(Context context, final EditText edit) {
        // A click or focus while a dialog is already open does nothing.
        if (this.dialog == null) {
            String text = (String) getStore().get(getKey());
            if (text == null) {
                // Falls back to the default when nothing is stored; if both are null, the picker
                // opens at 00:00.
                text = this.defaultValue;
            }
            int hours = 0;
            int minutes = 0;
            if(text != null) {
                String[] components = text.split(":");
                // Only two-part values are parsed, e.g. "7:05" gives 7 and 5. Other shapes open at
                // 00:00, and non-numeric parts throw NumberFormatException.
                if (components.length == 2) {
                    hours = Integer.parseInt(components[0].trim());
                    minutes = Integer.parseInt(components[1].trim());
                }
            }
            // The final true selects 24-hour mode.
            this.dialog = new TimePickerDialog(context, (timePicker, hours2, minutes2) -> onTimeSet(edit, timePicker, hours2, minutes2), hours, minutes, true);
            this.dialog.setOnDismissListener(dlg -> onDialogDismissed(dlg));
            this.dialog.show();
        }
    }

    @Override
    public void refresh() {
        EditText edit = findEditText();
        showValue(edit);
    }

    @Override
    public View createField() {
        final EditText edit = new EditText(getContext());

        edit.setId(this.viewId);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_DATETIME);
        edit.setKeyListener(null); // no typing; the value is set through the dialog

        // A non-null default is stored only when no value is stored yet.
        if (this.defaultValue != null && getStore().get(getKey()) == null) {
            getStore().put(getKey(), this.defaultValue);
        }
        
        showValue(edit);

        edit.setOnClickListener(v -> onEditClick(edit, v));
        edit.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(edit, v, hasFocus));

        return edit;
    }

    public final void onTimeSet(EditText edit, TimePicker timePicker, int hours, int minutes) {
        // Zero-padded, e.g. 7 and 5 give "07:05", the same shape showTimeDialog parses back.
        String text = String.format("%02d:%02d", hours, minutes);
        getStore().put(getKey(), text);
        edit.setText(text);
    }
}
