package unnamed;

/**
 * Posted on Aplicacion.eventBus when the active settings profile changes (or its map settings
 * are reloaded), so caches and loaders reread their settings. TYPE and CHANGED name the same event
 * type. The event carries no data.
 */
public class ProfileChangedEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();
    public static final Product CHANGED = TYPE;

    @Override
    public Product create() {
        return TYPE;
    }

    /** What a subscriber of ProfileChangedEvent.TYPE registers on the bus. */
    public interface Listener {
        void onEvent(ProfileChangedEvent event);
    }

    /** Hands the event to one of its listeners; the event holds no state to release. */
    @Override
    public void recycle(Object object) {
        ((Listener) object).onEvent(this);
    }
}
