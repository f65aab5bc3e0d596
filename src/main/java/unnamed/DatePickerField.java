/*
 * Form field that keeps a Date in the shared store under its key and shows it as formatted text
 * that cannot be typed into. Clicking or focusing the text opens a DatePickerDialog seeded from
 * the stored date, or from now. The chosen day is written back to both the store and the text. The
 * dialog field blocks a second picker until the current one is dismissed. The format's time zone
 * is reused for every Calendar, so picked days and displayed text agree.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DatePickerField extends LabeledFormField {

	public final int viewId;
	public final TimeZone timeZone;
	public final SimpleDateFormat format;
	public final Date initialDate;
	public DatePickerDialog dialog = null;
	
	public DatePickerField(
			Context context, 
			String key, 
			String label, 
			boolean editable,
			SimpleDateFormat dateFormat,
			Date initialDate) {
		super(context, key, label, editable);
		// A fresh id lets findEditText locate this field's text view within the field's view.
		viewId = FormDocument.nextViewId();
		this.format = dateFormat;
		// Captured once here; a later change to the format's zone is not picked up by the
		// calendars.
		this.timeZone = dateFormat.getTimeZone();
		this.initialDate = initialDate;
	}

	
	private EditText findEditText() {
		return (EditText) getView().findViewById(viewId);
	}
	
	
	@Override
	public String getStringValue() {
		Object value = getStore().getValue(getKey());
		if (value instanceof Date) {
			return format.format((Date)value);
		}
		// An absent value, or one that is not a Date, renders as empty text.
		return "";
	}
	
	@Override
	public void refresh() {
		updateText(findEditText());
	}
	
	@Override
	public View createField() {
		final EditText editText = new EditText(getContext());
		editText.setId(viewId);
		editText.setSingleLine(true);
		editText.setInputType(android.text.InputType.TYPE_CLASS_DATETIME);
		// A null key listener blocks typing, so the date changes only through the picker.
		editText.setKeyListener(null);
		
		// Each createField call with a non-null initial date overwrites whatever the store already
		// holds.
		if (initialDate != null) {
			getStore().setValue(getKey(), initialDate);
		}
		updateText(editText);

		editText.setOnClickListener(v -> onClick(editText, v));
		editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChange(editText, v, hasFocus));
		
		return editText;
	}
	
	
	public final void onClick(EditText editText, View view) {
		showPicker(getContext(), editText);
	}

	public final void onFocusChange(EditText editText, View view, boolean hasFocus) {
		// Click and focus gain both open the picker; the dialog check in showPicker keeps a tap
		// that also gives focus from opening two dialogs.
		if (hasFocus) {
			showPicker(getContext(), editText);
		}
	}

	public final void onDateSet(EditText editText, DatePicker datePicker, int year, int month, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeZone(timeZone);
		// month is 0-based, as DatePicker reports it, so picking 5 March sets (year, 2, 5); the
		// time of day stays at the current time from getInstance.
		calendar.set(year, month, dayOfMonth);
		getStore().setValue(getKey(), calendar.getTime());
		editText.setText(format.format(calendar.getTime()));
	}
	
	public final void onDismiss(DialogInterface dialogInterface) {
		// Clearing the reference lets the next click or focus open a new picker.
		dialog = null;
	}
	
	public final void updateText(EditText editText) {
		// The cast assumes the stored value is a Date or null; any other type throws
		// ClassCastException.
		Date model = (Date)getStore().getValue(getKey());
		editText.setText((model != null)? format.format(model): "");
	}
	
	public final void showPicker(Context context, EditText editText) {
		if (dialog == null) {
			Date model = (Date)getStore().getValue(getKey());
			if (model == null) {
				// With no stored date, the picker opens at the current date.
				model = new Date(); 
			}
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeZone(timeZone);
			calendar.setTime(model);
			dialog = new DatePickerDialog(
					context, 
					(datePicker, year, month, dayOfMonth) -> onDateSet(editText, datePicker, year, month, dayOfMonth),
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)
				);
			dialog.setOnDismissListener(dialog -> onDismiss(dialog));
			dialog.show();
		}
	}
}
