package unnamed;

/**
 * Plain "something changed" event with a code (0: refresh the data shown, 1: data reloaded by a
 * sync). Listeners are ResultListener. Every name below is the one kind this event is posted under.
 */
public class EventType extends AbstractObjectFactory {
    public static final Product TYPE = new Product();
    public static final Product KEY = TYPE;
    public static final Product MAP_REFRESH = TYPE;
    public static final Product REFRESH_MAP = TYPE;
    public static final Product MAPS_CHANGED = TYPE;
    public static final Product MAP_UPDATED = TYPE;
    public static final Product GPS_UPDATE = TYPE;
    public static final Product DATA_CHANGED = TYPE;
    public static final Product UI_DOWNLOAD_LIST = TYPE;
    public static final Product EVENT_PREFERENCES_CHANGED = TYPE;

    public final int code;

    public EventType(int code) {
        this.code = code;
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((ResultListener) listener).onResult(this);
    }
}
