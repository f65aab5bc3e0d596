package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Screens tell the application whether one of them is in front (Aplicacion.inBackground, read by
 * showNotification); update runs when a screen has come to the front.
 */
public final class AppVisibility {

    private AppVisibility() {
    }

    public static void setVisible(boolean visible) {
        Aplicacion.instance.setInBackground(visible);
    }

    /**
     * The wake-up notification (NotificationHelper.show, id 545) is for a user away from the app;
     * once a screen of the app is in front it is taken away.
     */
    public static void update() {
        NotificationManager manager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(545);
    }
}
