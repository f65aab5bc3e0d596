package unnamed;

/**
 * Marker interface: adds no members to BaseCallback.
 */
public interface Selectable extends BaseCallback {
}
