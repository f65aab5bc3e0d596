package unnamed;

/**
 * A callback that takes three untyped arguments and returns an untyped result.
 */
public interface TripleCallback extends BaseCallback {
    Object apply(Object object, Object object2, Object object3);
}
