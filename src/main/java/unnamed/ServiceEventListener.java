package unnamed;

import android.content.DialogInterface;

/**
 * Receives the state changes of the GPS service (connected, new coordinates, geofence alarms).
 */
public interface ServiceEventListener {
    void onEvent(ServiceEvent event);

    /**
     * The warning a listener opened for an event was closed.
     */
    default void onDialogDismissed(DialogInterface dialog) {
    }
}
