package unnamed;

/**
 * The collector handed to EdgeSetIntersector.onResults with the addresses; no caller uses a member of
 * its own.
 */
public interface ResultItem {
}
