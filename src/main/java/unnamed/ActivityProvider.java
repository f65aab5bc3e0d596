package unnamed;

/**
 * Gives access to a screen (MapActivityProvider holds the map); no caller uses a member of its own.
 */
public interface ActivityProvider {
}
