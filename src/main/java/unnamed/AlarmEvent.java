package unnamed;

/**
 * Posted on the event bus when a background part raises an alarm (geofence or exclusion zone,
 * distance to another tracked device), just before its sound plays. Listeners are
 * AlarmEvent.Listener.
 */
public class AlarmEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public interface Listener {
        void onAlarm(AlarmEvent event);
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((Listener) listener).onAlarm(this);
    }
}
