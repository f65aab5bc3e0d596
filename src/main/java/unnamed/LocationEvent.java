package unnamed;

import android.location.Location;

/**
 * A new position fix, posted on the bus by the GPS tracker and the track logger. speed is the
 * moving average speed of the recording (0 when unknown), distance the recorded distance and time
 * the recorded time. Listeners are Listener; every kind name below is the same kind.
 */
public class LocationEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();
    public static final Product KEY = TYPE;
    public static final Product EVENT_TYPE = TYPE;
    public static final Product eventType = TYPE;
    public static final Product LOCATION = TYPE;
    public static final Product LOCATION_UPDATE = TYPE;
    public static final Product LOCATION_EVENT = TYPE;

    public final Location location;
    public final double speed;
    public final double distance;
    public final long time;

    public LocationEvent(Location location, double speed, double distance, long time) {
        this.location = location;
        this.speed = speed;
        this.distance = distance;
        this.time = time;
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((Listener) listener).onEvent(this);
    }
}
