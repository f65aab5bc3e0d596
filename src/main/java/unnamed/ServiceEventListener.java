package unnamed;

/**
 * Receives the state changes of the GPS service (connected, new coordinates, geofence alarms).
 */
public interface ServiceEventListener {
    void onEvent(ServiceEvent event);
}
