/*
 * Multi-choice list preference that stores the selected entry values as one string joined by " ,
 * ". Opening the dialog rebuilds the checked flags from the stored value, the dialog's callbacks
 * update them, and closing with a positive result joins them back into the value. setValue also
 * appends the value in bold colour to the HTML summary shown in the bound view.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

public class ListPreferenceMultiSelect extends ListPreference {

    /**
     * One flag per entry, same order as getEntryValues; setEntries reallocates it.
     */
    public boolean[] checked;
    public TextView summaryView;
    public String summaryHtml;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        checked = new boolean[getEntries().length];
    }

    // Initialize the dialog
    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // The flag array is indexed by position in both arrays, so they must match in length.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Flags from earlier sessions are cleared, then set from the stored value.
        Arrays.fill(checked, false);
        syncCheckedFromValue();
        builder.setMultiChoiceItems(entries, checked, (dialog1, which, isChecked) -> setItemChecked(dialog1, which, isChecked));
    }

    private void setItemChecked(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    public final void syncCheckedFromValue() {
        CharSequence[] entryValues = getEntryValues();
        // An empty or null stored value gives null, leaving every flag false.
        String[] splits = splitValues(getValue());
        if (splits != null) {
            for (String split : splits) {
                String trimmed = split.trim();
                for (int i = 0; i < entryValues.length; i++) {
                    // Trimming lets a value match even if spaces around the separator are uneven.
                    if (entryValues[i].equals(trimmed)) {
                        this.checked[i] = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null) {
            StringBuilder value = new StringBuilder();

            for (int i = 0; i < entryValues.length; i++) {
                if (checked[i]) {
                    // Example: with a and c checked among a, b, c, this builds "a , c , ".
                    value.append(entryValues[i]).append(" , ");
                }
            }

            String val = value.toString();
            if (val.length() > 0) {
                // Drops the trailing " , ", turning "a , c , " into "a , c"; no selection stays
                // the empty string.
                val = val.substring(0, val.length() - 3);
            }
            // The change listener receives the same string that is stored.
            if (callChangeListener(val)) {
                setValue(val);
            }
        }
    }

    /**
     * Splits a joined string by ,'s
     *
     * @param delimitedPrimesString String delimited by ,'s
     * @return String array with each individual string, or null if the input was null or empty
     */
    public static String[] splitValues(CharSequence delimitedPrimesString) {
        if (delimitedPrimesString == null) {
            return null;
        }
        // Returning null for an empty string keeps the empty value from matching any entry.
        if ("".equals(delimitedPrimesString.toString())) return null;
        String[] primes = ((String) delimitedPrimesString).split(" , ");
        return primes;
    }

    @Override
    public void setEntries(CharSequence[] arg0) {
        super.setEntries(arg0);
        // Keeps the flag array the same length as the new entries.
        checked = new boolean[arg0.length];
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Cached so setValue can refresh the summary while the view is shown.
        summaryView = view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setMaxLines(5);
            if (summaryHtml != null) {
                summaryView.setText(Html.fromHtml(summaryHtml));
            }
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        if (value != null) {
            // Summary text, then a line break if it is not empty, then the value in bold colour.
            summaryHtml = getSummary() != null ? getSummary().toString() : "";
            summaryHtml += summaryHtml.length() > 0 ? "<br />" : "";
            summaryHtml += "<font color=\"#bedf06\"><b>(" + value + ")</b></font>";
            if (summaryView != null)
                summaryView.setText(Html.fromHtml(summaryHtml));
        }

    }
}
