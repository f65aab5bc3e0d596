package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.obdera.oruxmapsIGN.R;

/**
 * The licence and terms of the edition's map data, shown once during setup. The listener runs when
 * the user accepts it.
 */
public abstract class LicenceDialog {

    public static void show(Activity activity, DialogInterface.OnDismissListener onDismiss) {
        DialogWrapper dialog = new DialogWrapper.DialogBuilder(activity)
                .setTheme(3)
                .setMessage(R.string.licence)
                .setPositiveButton(R.string.aceptar, null)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
