/*
 * AndroidX form of the same pattern: the summary view shows the base summary plus the selected
 * entry's label formatted as HTML. setValue rebuilds that string, and onBindViewHolder reapplies
 * it through the cached TextView.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;

import androidx.preference.PreferenceViewHolder;
import unnamed.HtmlFormat;

public class MyListPreferenceX extends ListPreference {
    private TextView tv;
    private String summary;

    public MyListPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListPreferenceX(Context context) {
        super(context);
    }

    /**
     * A throwing lookup is answered by storing and returning the first entry, so callers such as
     * setValue get a label instead of an exception; this needs both arrays to hold at least one
     * item.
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
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tv = (TextView)holder.findViewById(android.R.id.summary);
        if (tv!=null) {
            tv.setVisibility(View.VISIBLE);
            tv.setMaxLines(5);// Or set it in xml
            if (summary != null) tv.setText(Html.fromHtml(summary));
        }

    }

    @Override
    public void setValue(String value) {
        // A null value is dropped before it reaches the base class.
        if (value!=null) {
            super.setValue(value);
            if (getEntry()!=null) {
                summary = (getSummary() != null) ? getSummary().toString() : "";
                summary = summary + HtmlFormat.formatValue(getEntry().toString(), !summary.isEmpty());
                if (tv!=null) tv.setText(Html.fromHtml(summary));
            }
        }
    }
}
