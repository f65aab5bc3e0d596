package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * Builds a themed list dialog without title; a tap on an entry calls the listener with its index
 * and closes the dialog. The caller shows it.
 */
public class ChoiceDialog {

    public AlertDialog createWithItems(Context context, DialogInterface.OnClickListener listener, CharSequence[] items) {
        int theme = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
        return new AlertDialog.Builder(context, theme).setItems(items, listener).create();
    }

    public AlertDialog createWithArray(Context context, DialogInterface.OnClickListener listener, int arrayRes) {
        return createWithItems(context, listener, context.getResources().getStringArray(arrayRes));
    }

    public AlertDialog build(Context context, DialogInterface.OnClickListener listener, int arrayRes) {
        return createWithArray(context, listener, arrayRes);
    }
}
