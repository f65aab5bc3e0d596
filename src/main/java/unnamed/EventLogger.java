package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * One-time notices: a message shown in a dialog the first time only. Once the user closes it,
 * the key is stored in the default preferences and the message is not shown again. The optional
 * action runs after the dialog is closed, or at once when the message was already seen.
 */
public abstract class EventLogger {

    public static void showOnce(String message, String key, Context context, Runnable onClosed) {
        if (ProfileUtils.getDefaultPrefs().getBoolean(key, false) || context == null) {
            if (onClosed != null) onClosed.run();
            return;
        }
        new AlertDialog.Builder(context, Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    ProfileUtils.getDefaultPrefs().edit().putBoolean(key, true).apply();
                    if (onClosed != null) onClosed.run();
                })
                .show();
    }
}
