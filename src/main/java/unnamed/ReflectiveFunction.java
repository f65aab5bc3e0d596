package unnamed;

/**
 * Passes every constructor argument unchanged to SyntheticPropertyReference and adds only the
 * KotlinProperty type.
 */
public abstract class ReflectiveFunction extends SyntheticPropertyReference implements KotlinProperty {

    public ReflectiveFunction(Object owner, Class<?> name, String descriptor, String signature, int version) {
        super(owner, name, descriptor, signature, version);
    }
}
