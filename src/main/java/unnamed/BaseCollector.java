package unnamed;

/**
 * Collects items into a container of the given class; subclasses say where each item goes.
 */
public abstract class BaseCollector {
    public final Class containerClass;

    public BaseCollector(Class containerClass) {
        this.containerClass = containerClass;
    }

    public abstract void add(Object item);
}
