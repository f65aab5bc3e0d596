package unnamed;

/**
 * Receives values of one type (ValueHolder keeps the last one).
 */
public abstract class TypedReceiver {
    public final Class type;

    public TypedReceiver(Class type) {
        this.type = type;
    }

    public abstract void setValue(Object value);
}
