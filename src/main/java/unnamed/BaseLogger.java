package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Base of the background services the ServiceManager keeps (track logger, route tracker, sensor
 * loggers, live tracking ...). A service starts in CREATED; start() brings it up, pause() and
 * resume() follow the app going to the background and back, stop() returns it to CREATED.
 * State changes are announced on the bus with a VisitableNode carrying the service.
 */
public abstract class BaseLogger implements TrackerService {
    public final Aplicacion app = Aplicacion.instance;
    public final EventBus eventBus = app.eventBus;
    public volatile TrackerState state = TrackerState.CREATED;

    /**
     * Marks the service STARTED and adds it to the app's running services; subclasses bring up
     * their connection or sensors after calling this.
     */
    public void start(Object... params) {
        state = TrackerState.STARTED;
        app.tracker.addService(this);
    }

    /**
     * Marks the service CREATED and removes it from the app's running services.
     */
    public void stop() {
        state = TrackerState.CREATED;
        app.tracker.removeService(this);
    }

    public TrackerState getState() {
        return state;
    }

    /**
     * The overlay this service draws on the map, or null when it draws none.
     */
    public MapOverlay getOverlay() {
        return null;
    }
}
