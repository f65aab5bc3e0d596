/*
 * Text preference that shows its current text below the summary in bold colour, as HTML. setText
 * builds the HTML and updates the cached summary view, and onBindView reapplies it whenever the
 * row is bound again.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyEditTextPreference extends EditTextPreference {

    public TextView summaryView;
    public String summaryHtml;

    public MyEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the current Value of the Preference to the View
     *
     * @param view Current view
     */
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Cached so setText can update the shown summary without a rebind.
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
    public void setText(String text) {
        super.setText(text);
        if (text != null) {
            summaryHtml = getSummary() != null ? getSummary().toString() : "";
            summaryHtml += summaryHtml.length() > 0 ? "<br />" : "";
            // htmlEncode makes text such as "<b>" appear literally instead of being parsed as
            // markup.
            summaryHtml += "<font color=\"#bedf06\"><b>(" + TextUtils.htmlEncode(text) + ")</b></font>";
            if (summaryView != null)
                summaryView.setText(Html.fromHtml(summaryHtml));
        }

    }

}
