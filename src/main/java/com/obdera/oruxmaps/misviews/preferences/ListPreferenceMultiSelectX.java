/*
 * A list preference that lets several entries be checked and stores their entry values as one
 * string joined by SEPARATOR. A boolean array parallel to the entries holds the check state.
 * restoreCheckedEntries rebuilds it from the stored string, the dialog writes into it as items are
 * toggled, and onDialogClosed joins the checked values and saves them through setValue. setValue
 * also builds an HTML summary from the checked labels, which the cached summary view shows.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import androidx.preference.PreferenceViewHolder;
import unnamed.HtmlFormat;

public class ListPreferenceMultiSelectX extends ListPreference {

    /**
     * Indexed like getEntries(); the dialog's item listener writes straight into this same array.
     */
    private boolean[] mClickedDialogEntryIndices;
    public static final String SEPARATOR = " , ";
    private TextView tv;
    private String summary;

    /**
     * Returns the live array rather than a copy, so the dialog fragment can read and change the
     * check state.
     */
    public static boolean[] getClickedDialogEntryIndices(ListPreferenceMultiSelectX lp) {
        return lp.mClickedDialogEntryIndices;
    }

    public ListPreferenceMultiSelectX(Context context) {
        this(context, null);
    }

    public ListPreferenceMultiSelectX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The check array is sized from the entries in the attributes, if any; setEntries resizes
        // it.
        mClickedDialogEntryIndices = new boolean[getEntries() != null ? getEntries().length : 0];
    }

    /**
     * Splits a stored string back into entry values; null or empty input gives null, meaning
     * nothing is checked. Example: "a , b" becomes ["a","b"].
     */
    private static String[] parseStoredValue(CharSequence val) {
        if (val == null)
            return null;
        if ("".equals(val.toString())) {
            return null;
        } else
            return ((String) val).split(SEPARATOR);

    }

    /**
     * This clears all flags, then sets the stored ones to true. Stored values are trimmed and matched
     * against entry values; the first match wins.
     */
    private void restoreCheckedEntries() {
        CharSequence[] entryValues = getEntryValues();
        Arrays.fill(mClickedDialogEntryIndices, false);

        String[] vals = parseStoredValue(getValue());
        if (vals != null) {
            for (String val : vals) {
                String v = val.trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    if (entry.equals(v)) {
                        mClickedDialogEntryIndices[i] = true;
                        break;
                    }
                }
            }
        }
    }

    public static void restoreChecked(ListPreferenceMultiSelectX lp) {
        lp.restoreCheckedEntries();
    }


    public static class CustomDialog extends androidx.preference.PreferenceDialogFragmentCompat {

        /**
         * restoreChecked runs before the items are shown. Toggles left in the array by a cancelled
         * dialog are therefore replaced by the stored value.
         */
        @Override
        public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof ListPreferenceMultiSelectX) {
                ListPreferenceMultiSelectX preference = (ListPreferenceMultiSelectX) dialogPreference;
                CharSequence[] entries = preference.getEntries();
                CharSequence[] entryValues = preference.getEntryValues();

                if (entries == null || entryValues == null
                        || entries.length != entryValues.length) {
                    throw new IllegalStateException(
                            "ListPreference requires an entries array and an entryValues array which are both the same length");
                } else {
                    // Mark the entries that are already stored as checked
                    ListPreferenceMultiSelectX.restoreChecked(preference);

                    // Passing the live array means the dialog starts from it and the click
                    // listener edits it in place; nothing is saved until the dialog closes.
                    builder.setMultiChoiceItems(entries, getClickedDialogEntryIndices(preference),
                            (dialog, which, isChecked) -> getClickedDialogEntryIndices(preference)[which] = isChecked);

                }
            }

        }

        /**
         * On a positive close, appends each checked entry value in entry order, each followed by
         * SEPARATOR, then strips the last separator. Example: values a,b,c with b and c checked
         * give "b , c , " and then "b , c". With nothing checked the empty string is stored, which
         * parseStoredValue reads back as no selection. A negative close stores nothing.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof ListPreferenceMultiSelectX) {
                ListPreferenceMultiSelectX preference = (ListPreferenceMultiSelectX) dialogPreference;
                CharSequence[] entryValues = preference.getEntryValues();
                if (positiveResult && entryValues != null) {
                    StringBuilder value = new StringBuilder();
                    for (int i = 0; i < entryValues.length; i++) {
                        if (getClickedDialogEntryIndices(preference)[i]) {
                            value.append(entryValues[i]).append(SEPARATOR);
                        }
                    }


                    // The change listener gets the trimmed string.
                    String val = value.toString();
                    if (! val.isEmpty())
                        val = val.substring(0,val.length()-SEPARATOR.length());// quitar ultimo separador
                    // If the change listener rejects the string, the stored value and summary stay
                    // as they were.
                    if (preference.callChangeListener(val)) {
                        preference.setValue(val);
                    }
                }
            }

        }

    }

    /**
     * Caches the summary view so later setValue calls can update it, and reapplies a summary built
     * before any view was bound.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tv = (TextView) holder.findViewById(android.R.id.summary);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setMaxLines(5);// Or set it in xml
            if (summary != null)
                tv.setText(Html.fromHtml(summary));
        }

    }
    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // A new entry list gets a fresh all-false array of matching size; checks come back only on
        // the next setValue or dialog open.
        mClickedDialogEntryIndices = new boolean[entries.length];
    }

    /**
     * A null value is stored but leaves the check state and summary alone. Otherwise the summary
     * becomes the base summary plus the checked labels joined with plain commas, passed through
     * HtmlFormat.formatValue with a flag that is true when the base summary is non-empty.
     */
    @Override
    public void setValue(String value) {

        super.setValue(value);
        if (value != null) {
            restoreCheckedEntries();
            summary = (getSummary() != null) ? getSummary().toString() : "";
            CharSequence[] entries = getEntries();
            String selectedEntries = IntStream.range(0, mClickedDialogEntryIndices.length)
                    .filter(i -> mClickedDialogEntryIndices[i])
                    .mapToObj(i -> entries[i].toString())
                    .collect(Collectors.joining(","));
            String newSummary = summary + HtmlFormat.formatValue(selectedEntries, !summary.isEmpty());
            summary = newSummary;
            if (tv != null) tv.setText(Html.fromHtml(summary));
        }
    }


}
