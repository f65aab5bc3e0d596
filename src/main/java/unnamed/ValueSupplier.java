package unnamed;

/**
 * Adds a no-argument get to KotlinProperty and Callback3.
 */
public interface ValueSupplier extends KotlinProperty, Callback3 {
    Object get();
}
