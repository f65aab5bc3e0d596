package unnamed;

/**
 * Adds nothing beyond BaseCallback; it only marks the type.
 */
public interface CompositeHandler extends BaseCallback {
}
