/*
 * Edit-text preference whose summary view shows the base summary followed by an HTML-formatted
 * copy of the current text. setText and overwriteSummary build that HTML string. onBindViewHolder
 * caches the summary TextView and reapplies the string, since text can be set before any view is
 * bound.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import androidx.preference.PreferenceViewHolder;
import unnamed.HtmlFormat;

public class MyEditTextPreferenceX extends EditTextPreference{
    private TextView tv;
    private String summary;

    public MyEditTextPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tv = (TextView)holder.findViewById(android.R.id.summary);
        if (tv!=null) {
            tv.setVisibility(View.VISIBLE);
            tv.setMaxLines(5);// Or set it in xml
            if (summary!=null) tv.setText(Html.fromHtml(summary));
        }

    }

    /**
     * Shows the given string in place of the text, but only once a text has been set. The stored
     * text is not changed, and a later setText replaces this summary.
     */
    public void overwriteSummary(String summary) {
        if ((summary != null) && (getText() != null)) {
            this.summary = (getSummary() != null) ? getSummary().toString() : "";
            this.summary = this.summary + HtmlFormat.formatValue(summary, !this.summary.isEmpty());
            if (tv != null) {
                tv.setText(Html.fromHtml(this.summary));
            }
        }
    }
    @Override
    public void setText(String text) {
        super.setText(text);
        // A null text leaves the previous summary in place.
        if (text!=null) {
            summary = (getSummary()!=null)? getSummary().toString():"";
            summary += HtmlFormat.formatValue(text, !summary.isEmpty());
            if (tv!=null) tv.setText(Html.fromHtml(summary));
        }
    }

    public MyEditTextPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditTextPreferenceX(Context context) {
        super(context);
    }
}
