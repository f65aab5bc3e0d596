package unnamed;

/**
 * Adds a no-argument get to Overlay2 and Callback3.
 */
public interface ValueSupplier extends Overlay2, Callback3 {
    Object get();
}
