/*
 * Text preference whose dialog closes normally only when the entered text parses as a double;
 * otherwise it shows an error message.
 */
package com.obdera.oruxmaps.misviews.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.MessageKind;

public class DoubleEditTextPreference extends MyEditTextPreference {

    public DoubleEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DoubleEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs only after a successful parse, so invalid text skips the normal
        // dismiss handling.
        try {
            Double.parseDouble(this.getEditText().getText().toString());
            super.onDismiss(dialog);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.error_longitud, Toast.LENGTH_LONG, MessageKind.ERROR);
        }
    }

}
