/*
 * Edit-text preference that never stores an empty value: a null or empty text keeps the current
 * text, or becomes "0" when no text is set yet.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class DoubleEditTextPreferenceX extends MyEditTextPreferenceX {
    public DoubleEditTextPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void setText(String text) {
        // Example: clearing a field that held "2.5" stores "2.5" again.
        if ((text==null)||text.isEmpty()) {
            if (( getText()==null)||getText().isEmpty())
                text = "0";
            else
                text = getText();
        }
        super.setText(text);
    }

    public DoubleEditTextPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleEditTextPreferenceX(Context context) {
        super(context);
    }
}
