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

    /** Nothing is pooled or released: the event holds no state. */
    @Override
    public void recycle(Object object) {
    }
}
