package unnamed;

/**
 * Passes every constructor argument unchanged to SyntheticPropertyReference and adds only the
 * Overlay2 type.
 */
public abstract class ReflectiveFunction extends SyntheticPropertyReference implements Overlay2 {

    public ReflectiveFunction(Object owner, Class<?> name, String descriptor, String signature, int version) {
        super(owner, name, descriptor, signature, version);
    }
}
