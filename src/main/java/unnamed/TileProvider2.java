package unnamed;

/**
 * Declares no members of its own; everything comes from BaseCallback.
 */
public interface TileProvider2 extends BaseCallback {
}
