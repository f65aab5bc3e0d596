/*
 * A spinner that shows a single line of text and, when tapped, opens a checklist dialog over its
 * items. The dialog's result replaces selected, then onCancel rebuilds the lone adapter entry from
 * the checked items. setItems must run before any click, because performClick copies selected and
 * reads items.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.obdera.oruxmapsIGN.R;

import java.util.Arrays;
import java.util.List;

import unnamed.CheckListDialogs;

public class MultiSpinner extends androidx.appcompat.widget.AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener{

	public List items;
    public boolean[] selected;
    public String defaultText;

	public interface ItemsCallback{
	}

	public MultiSpinner(Context context) {
		super(context);
	}

	public MultiSpinner(Context arg0, AttributeSet arg1) {
		super(arg0, arg1);

	}

	public MultiSpinner(Context arg0, AttributeSet arg1, int arg2) {
		super(arg0, arg1, arg2);
	}

	public boolean performClick() {
        // The dialog edits a copy, so selected changes only when the callback runs applySelection.
        boolean[] outSelected = Arrays.copyOf(selected, selected.length);
        CheckListDialogs.showCheckListDialog(getContext(), getContext().getString(R.string.options), (String[])items.toArray(new String[0]),
                outSelected, false, true, (items, outSelected2) ->{
            MultiSpinner.this.applySelection(items, outSelected2);
        });

        return true;
    }

	/**
	 * Every item starts unchecked, and the spinner shows allText; callback is not used.
	 */
	public void setItems(List<String> items, String allText, ItemsCallback callback) {

		this.items = items;
		defaultText = allText;

		// nothing selected at first
		selected = new boolean[items.size()];

		// all text on the spinner
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[] { allText });
        setAdapter(adapter);

	}

    public final void applySelection(String[] outSelectedItems, boolean[] outSelectedArray){
        selected = outSelectedArray;
        // onCancel is reused here only to refresh the spinner text.
        onCancel(null);
    }

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Writes straight into selected; this path does not refresh the text.
        selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// refresh text on spinner
		StringBuffer spinnerBuffer = new StringBuffer();
		boolean someUnselected = false;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i] == true) {
				spinnerBuffer.append((String) items.get(i));
				spinnerBuffer.append(", ");
			} else {
				someUnselected = true;
			}
		}
		String spinnerText;
		// With items A, B and C and only A and C checked, the text is "A, C". With all checked it
		// is defaultText. With none checked it is an empty string, which is too short to trim.
		if (someUnselected) {
            spinnerText = spinnerBuffer.toString();
			if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
		} else {
			spinnerText = defaultText;
		}
		ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[] { spinnerText });
		setAdapter(adapter);

	}

	public boolean[] getSelected() {
		return selected;
	}

}
