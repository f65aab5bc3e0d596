package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Screens shown over the map while recording (trip computer, 3D view, SOS) report here when they
 * come to the front and leave it. Aplicacion keeps the flag (its inBackground field): while such a
 * screen is in front, messages are not raised as notifications.
 */
public abstract class AppVisibility {

    public static void setVisible(boolean visible) {
        Aplicacion.instance.setInBackground(visible);
    }

    /** A screen came to the foreground: the notification calling the user back is no longer needed. */
    public static void update() {
        NotificationHelper.cancelWakeUp();
    }
}
