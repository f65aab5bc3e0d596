package unnamed;

/**
 * Adds nothing to BaseCallback.
 */
public interface MapOverlayApi extends BaseCallback {
}
