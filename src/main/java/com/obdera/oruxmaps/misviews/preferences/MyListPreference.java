/*
 * List preference from the framework android.preference package whose summary shows the base
 * summary followed by the selected entry's label as HTML. setValue rebuilds that string after
 * storing a value, and onBindView caches the summary view and reapplies it.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.HtmlFormat;

public class MyListPreference extends ListPreference {
    public TextView summaryView;
    public String summaryText;

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListPreference(Context context) {
        super(context);
    }

    /**
     * If the base lookup throws, falls back to the first entry. It stores the first entry value,
     * which re-enters setValue and rebuilds the summary, and then returns the first label.
     */
    @Override
    public CharSequence getEntry() {
        try {
            return super.getEntry();
        } catch (Exception e) {
            setValue(getEntryValues()[0].toString());
            return getEntries()[0];
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setMaxLines(5);// Or set it in xml
            if (summaryText != null) summaryView.setText(Html.fromHtml(summaryText));
        }

    }

    @Override
    public void setValue(String value) {

        // Null values are ignored entirely, so the stored value is never cleared through this
        // method.
        if (value != null) {
            super.setValue(value);
            if (getEntry() != null) {
                summaryText = (getSummary() != null) ? getSummary().toString() : "";
                summaryText = summaryText + HtmlFormat.formatValue(getEntry().toString(), !summaryText.isEmpty());
                if (summaryView != null) summaryView.setText(Html.fromHtml(summaryText));
            }
        }
    }
}
