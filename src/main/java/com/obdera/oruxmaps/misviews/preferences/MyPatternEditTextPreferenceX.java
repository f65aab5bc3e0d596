/*
 * Edit-text preference that accepts only dates typed as dd/MM/yyyy. Every constructor installs a
 * change listener, and when the listener returns false the preference keeps its old text.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyPatternEditTextPreferenceX extends MyEditTextPreferenceX {
    public MyPatternEditTextPreferenceX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init2();
    }

    /**
     * Setting another change listener on this preference replaces this check.
     */
    private void init2() {
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String text = newValue.toString();
                SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
                // Non-lenient parsing rejects out-of-range parts, such as a 31st day in a 30-day
                // month, instead of rolling them over.
                formateador.setLenient(false);
                // The fixed length demands a two-digit day and month and a four-digit year.
                if (text.length()!=10) return false;
                try {
                    ParsePosition pos = new ParsePosition(0);
                    Date auxdate= formateador.parse(text, pos);
                    // The parse position must reach the end of the text, so trailing characters
                    // fail.
                    if (auxdate == null || pos.getIndex() != text.length()) return false;
                    long fechamili=auxdate.getTime();
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        });
    }

    public MyPatternEditTextPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        init2();
    }

    public MyPatternEditTextPreferenceX(Context context) {
        super(context);
        init2();
    }
}
