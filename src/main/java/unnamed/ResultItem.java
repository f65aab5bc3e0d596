package unnamed;

/**
 * The collector handed to ResultCallback4.onResults with the addresses; no caller uses a member of
 * its own.
 */
public interface ResultItem {
}
